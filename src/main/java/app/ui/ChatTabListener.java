package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import dorvabex.game.ui.ChatChannel;

/** Shared by the four chat tabs: switches the chat to the channel of the tab clicked. */
class ChatTabListener extends ClickListener {
    final GameHud hud;

    ChatTabListener(GameHud hud) {
        this.hud = hud;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        Actor tab = event.getListenerActor();
        if (tab == hud.localTab) hud.chatMode = ChatChannel.LOCAL;
        else if (tab == hud.guildTab) hud.chatMode = ChatChannel.GUILD;
        else if (tab == hud.privateTab) hud.chatMode = ChatChannel.PRIVATE;
        else if (tab == hud.globalTab) hud.chatMode = ChatChannel.GLOBAL;
        hud.switchChatTab();
    }
}
