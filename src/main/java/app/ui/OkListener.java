/*
 * OK button handler for the side-by-side layout; it delegates to confirm, which records the notice
 * as read and lets the client continue.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

class OkListener extends ChangeListener
   {
   final LoadingScreen dialog;

   OkListener(LoadingScreen dialog)
      {
      this.dialog = dialog;
      }

   @Override
   public void changed(ChangeEvent evt, Actor actor)
      {
      dialog.confirm();
      }
   }
