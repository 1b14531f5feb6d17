/*
 * Responds to the invite button by opening an external page through Gdx.net.openURI. The call is
 * posted to the application thread, and any Throwable from it is logged under the "MainMenu" tag
 * instead of being thrown.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

class DiscordListener extends ChangeListener {
    final AccountListScreen owner;

    DiscordListener(AccountListScreen owner) {
        this.owner = owner;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        String url = "https://discord.example/invite";
        Gdx.app.postRunnable(() -> {
            try {
                Gdx.net.openURI("https://discord.example/invite");
            } catch (Throwable t) {
                Gdx.app.error("MainMenu", "Failed to open Discord", t);
            }
        });
    }
}
