/*
 * Turns a touch on an actor into a click. Accepting the press lets the later release reach this
 * listener, which then runs the item's click action if one is set.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Listener for button input events.
 */
class ButtonTouchListener extends InputListener {
     final ItemCallbacks callbacks;
     final MenuScreen owner;

     ButtonTouchListener(MenuScreen owner, ItemCallbacks callbacks) {
         this.owner = owner;
         this.callbacks = callbacks;
     }

     @Override
     public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
         // Returning true claims the press in scene2d, which is what routes the matching touchUp
         // to this listener. Returning false would mean the action never runs.
         return true;
     }

     @Override
     public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
         if (callbacks.getClickAction() != null) {
             callbacks.getClickAction().run();
         }
     }
 }
