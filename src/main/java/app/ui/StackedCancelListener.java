/*
 * Cancel handler for the stacked-button layout, matching the side-by-side one: the login client is
 * notified first, before the slide-out and screen switch are started.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

/**
 * Cancel listener for the layout with stacked buttons
 */
class StackedCancelListener extends ChangeListener
   {
   final LoadingScreen dialog;

   StackedCancelListener(LoadingScreen dialog)
      {
      this.dialog = dialog;
      }

   @Override
   public void changed(ChangeEvent evt, Actor actor)
      {
      if (dialog.callback != null)
          dialog.callback.onConnectionLost();
      // slideOutThen also fades the dimming background and plays its own sound while the dialog
      // moves off to the right.
      dialog.slideOutThen(()-> dialog.game.setScreen(new AccountListScreen(dialog.game)));
      }
   }
