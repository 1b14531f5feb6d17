package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

/**
 * Back button listener - returns to the account list screen
 */
class LoadingBackButtonListener extends ChangeListener
   {
   final LoadingScreen dialog;

   LoadingBackButtonListener(LoadingScreen dialog)
      {
      this.dialog = dialog;
      }

   @Override
   public void changed(ChangeEvent evt, Actor actor)
      {
      // Unlike the Cancel listeners, this one calls Assets.playSound(3) before notifying the
      // callback, as the back key does.
      Assets.playSound(3);

      if (dialog.callback != null)
          dialog.callback.onConnectionLost();

      // Return to account list with slide-out animation
      dialog.slideOutThen(() -> dialog.game.setScreen(new AccountListScreen(dialog.game)));
      }
   }
