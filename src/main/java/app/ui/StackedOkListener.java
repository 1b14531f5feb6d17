/*
 * OK button handler for the stacked-button layout; it behaves the same as the side-by-side OK
 * handler.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

/**
 * OK listener for the layout with stacked buttons
 */
class StackedOkListener extends ChangeListener
   {
   final LoadingScreen dialog;

   StackedOkListener(LoadingScreen dialog)
      {
      this.dialog = dialog;
      }

   @Override
   public void changed(ChangeEvent evt, Actor actor)
      {
      // When saving the notice, confirm reads the text back from the current message label.
      dialog.confirm();
      }
   }
