package app.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Stage-level key listener for Escape and Android Back; it tells the callback the connection is
 * lost at once, then switches to the account list after the slide-out.
 */
class LoadingBackKeyListener extends InputListener
   {
   final LoadingScreen dialog;

   final LoginClient callback;
   final MainGame game;

   LoadingBackKeyListener(LoadingScreen dialog, LoginClient callback, MainGame game)
      {
      this.dialog = dialog;
      this.callback = callback;
      this.game = game;
      }

   /**
    * <h3>Handle the Escape and Back keys</h3>
    * Notifies the callback and returns to the account list screen.
    */
   @Override
   public boolean keyDown(InputEvent event, int keycode)
      {
      if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK)
         {
         Assets.playSound(3);

         if (callback != null)
            callback.onConnectionLost();

         dialog.slideOutThen(()-> game.setScreen(new AccountListScreen(game)));
         return true; // handled - don't let Android navigate
         }

      return false;
      }

   }
