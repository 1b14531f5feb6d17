/*
 * Cancel handler for the side-by-side loading layout: it notifies the login client, then slides
 * the dialog out before switching screens.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

class CancelListener extends ChangeListener
   {
   final LoadingScreen dialog;

   CancelListener(LoadingScreen dialog)
      {
      this.dialog = dialog;
      }

   @Override
   public void changed(ChangeEvent evt, Actor actor)
      {
      if (dialog.callback != null)
          dialog.callback.onConnectionLost();
      // The screen switch is queued as the last step of the slide-out sequence, so it happens only
      // after the dialog has moved off screen.
      dialog.slideOutThen(()-> dialog.game.setScreen(new AccountListScreen(dialog.game)));
      }
   }
