/*
 * Lays out the game's on-screen HUD and runs its chat view, on-screen D-pad and joystick toggle on
 * top of the base HUD it extends. Every size or content change ends in applyLayout, which picks a
 * wide arrangement (two side panes with chat between) when the stage is wider than tall and a
 * narrow one (a footer of grids with chat above) otherwise. Both arrangements derive every
 * position from the settings' tile size and zoom and end with a fixed run of toFront calls that
 * sets the drawing order. Chat text is kept in four per-channel lists capped at 25 entries;
 * refreshMessages rebuilds the visible channel into wrapped labels inside a scroll pane, and a 33
 * ms repeating action keeps the hint box pinned above the typing field. Touches on the D-pad
 * become direction codes 100 to 103, sent to stepListener only when the direction changes.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane.ScrollPaneStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import dorvabex.game.ui.ChatChannel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Overrides the base HUD's chat, currency and layout hooks; most fields used below (widgets, chat
 * lists, chatMode, settings, stage) are inherited, and the layout methods skip each widget that is
 * still null except where noted.
 */
public class GameHud extends dorvabex.game.ui.GameHud {
	
	/**
	 * Interface backdrop image, created only when Assets.interfaceBackdrop exists; the wide layout
	 * uses it behind the right pane and the narrow layout behind the footer. It is touchable, so
	 * taps on its area hit it rather than whatever lies under it on the stage.
	 */
	private com.badlogic.gdx.scenes.scene2d.ui.Image backdrop;
	/**
	 * Rewritten by every applyLayout call: true when the stage width is greater than its height.
	 */
	private boolean landscape=false;
	/**
	 * Second copy of the interface backdrop for the left pane, created on the first wide layout;
	 * the narrow layout hides it.
	 */
	private com.badlogic.gdx.scenes.scene2d.ui.Image sideBackdrop=null;
	/**
	 * Creates the HUD, adds the interface backdrop behind everything, hooks the chat tab
	 * listeners and starts the chat refresh tick.
	 */
	public GameHud(Stage stage, MainGame game, GameClient client, Settings settings,
			Map<CellPos,Integer> mapCells,Map<Integer,UnitActor> creatures, ActorRenderer renderer)
	{
		// The base constructor runs first; attachTabListeners and scheduleRefresh below work with
		// whatever tab, scroller and chat-group fields exist at this point and skip the null ones.
		super(stage,game,client,settings,mapCells,creatures,renderer);
		if(Assets.interfaceBackdrop!=null)
		{
			backdrop=new com.badlogic.gdx.scenes.scene2d.ui.Image(Assets.interfaceBackdrop);
			backdrop.setTouchable(Touchable.enabled);
			stage.addActor(backdrop);
			// toBack moves the backdrop to index 0 of the stage root, so every HUD actor already
			// added draws above it.
			backdrop.toBack();
		}		
		attachTabListeners();
		scheduleRefresh();
		
		// log every actor on the stage
		Iterator<Actor> it =stage.getActors().iterator();
		// Lists only the direct children of the stage root, one log line each under the
		// "STAGE_DEBUG" tag, with position and size truncated to whole pixels; actors nested
		// inside groups are not listed.
		while(it.hasNext())
		{
			Actor actor=it.next();
			Gdx.app.log("STAGE_DEBUG",actor.getClass().getSimpleName()+" pos="+(int)actor.getX()+","+(int)actor.getY()+" size="+(int)actor.getWidth()+"x"+(int)actor.getHeight()+" visible="+actor.isVisible());
		}
	}
	
	
	/**
	 * False when the chat group has not been created yet, so callers need no separate null check.
	 */
	private boolean isChatShown() { return (this.chatGroup != null)&&(this.chatGroup.isVisible()); }

	/**
	 * Picks the live list for chatMode; LOCAL and any value not matched fall through to localChat.
	 * The returned list is the same one the receive methods append to, not a copy.
	 */
	private List<String> activeMessages()
	{
		switch(this.chatMode)
		{
			case PRIVATE: return this.privateChat;
			case GUILD:   return this.guildChat;
			case GLOBAL:  return this.globalChat;
			case LOCAL:
			default:      return this.localChat;
		}
	}

	/**
	 * Guard for attachTabListeners; it never goes back to false.
	 */
	private boolean listenersAttached=false;
	/**
	 * Attaches the tab listener to the four chat-tab buttons and enables flick-scrolling on the
	 * tab scroller. Idempotent -- only runs once.
	 */
	private void attachTabListeners()
	{
		// The flag is set before any null check, so the attach runs at most once per HUD no matter
		// which tabs existed at that moment.
		if (this.listenersAttached) return;
		this.listenersAttached = true;
		// One listener instance is shared by all four tab buttons.
		ChatTabListener tl = new ChatTabListener(this);
		if (this.localTab != null) this.localTab.addListener(tl);
		if (this.guildTab != null) this.guildTab.addListener(tl);
		if (this.privateTab != null) this.privateTab.addListener(tl);
		if (this.globalTab != null) this.globalTab.addListener(tl);
		if (this.chatScroll != null)
		{
			this.chatScroll.setFlickScroll(true);
			this.chatScroll.setFadeScrollBars(true);
			this.chatScroll.setScrollingDisabled(true, false);   // vertical only
			// In libGDX a scroll pane cancels its children's touch focus when a drag turns into a
			// scroll; turning that off lets a tab button still receive its touch-up after a small
			// drag.
			this.chatScroll.setCancelTouchFocus(false);
		}
	}
	/**
	 * Rebuilds the chat message labels for the currently active channel and scrolls to the bottom
	 * when forced or when the view was already near the bottom.
	 */
	void refreshMessages(boolean force)
	{
		// No-op until both the message table and its scroller exist. The scroller settings are
		// reapplied on every rebuild, with the fade turned off so the bar stays visible.
		if (this.messageTable == null || this.messageScroll == null) return;
		this.messageScroll.setTouchable(Touchable.enabled);
		this.messageScroll.setFlickScroll(true);
		this.messageScroll.setScrollingDisabled(true, false);
		this.messageScroll.setFadeScrollBars(false);
		// reserve horizontal padding and room for the scrollbar so wrapped lines don't overflow
		float pad = 8f;
		// Worked example: a scroller 300 px wide gives 300 − 16 − 10 − 6 = 268 px per label; any
		// scroller 32 px wide or less gives 0.
		float maxLabelWidth = Math.max(0f, this.messageScroll.getWidth() - pad * 2f - 10f - 6f); // reserve scrollbar+gap
		// Decided before the table is cleared, because clearing and refilling changes the scroll
		// percent. A view at 97% or more, or one whose lines all fit, counts as "at the bottom" and
		// keeps following new lines.
		boolean stick = this.messageScroll.getMaxY() == 0f || this.messageScroll.getScrollPercentY() >= 0.97f;

		// Table.clear in libGDX removes the children and also resets the table's own alignment,
		// padding and cell defaults, which is why they are set again on the next two lines.
		this.messageTable.clear();
		// With the table untouchable, touches over the text land on the scroll pane itself, which
		// then handles flicks and drags.
		this.messageTable.setTouchable(Touchable.disabled);
		this.messageTable.top().left().pad(4f);
		this.messageTable.defaults().expandX().fillX().left();

		// One label per stored line, in list order; a null entry becomes an empty row and an empty
		// list leaves the table empty.
		for (String line : this.activeMessages())
		{
			String safe = (line == null) ? "" : line;
			Label label = UiUtils.createLabel(safe, Color.WHITE, true, Align.left);
			// The markup flag lives on the font's data, so it applies to every label drawn with
			// that font instance, not only this one; the text is set again on the next line so its
			// layout is rebuilt with markup tags parsed.
			label.getStyle().font.getData().markupEnabled = true;
			label.setText(safe);
			// The 1.35 font scale must match resizeMessageLabels and fitHintBox, which reapply it
			// after layout changes.
			label.setFontScale(1.35f);
			label.setWrap(true);
			label.setAlignment(Align.left);
			label.setTouchable(Touchable.disabled);

			// size the label explicitly so wrapping has a target width
			label.setWidth(maxLabelWidth);
			// Fixing the cell width to the same value as the label width gives the wrapped label a
			// definite width, so its preferred height counts every wrapped line.
			this.messageTable.add(label)
				.width(maxLabelWidth)
				.expandX().fillX().left()
				.row();
		}

		// Invalidate, pack and layout run in this order so getMaxY below already reflects the
		// height of the new rows; without them the jump to the bottom would use the old content
		// height.
		this.messageTable.invalidateHierarchy();
		this.messageTable.pack();
		this.messageScroll.layout();
		// Example: a reader scrolled halfway up has a scroll percent of 0.5, so a non-forced
		// refresh leaves their scroll amount as it is; openChat and sendChat pass true and always
		// jump to the newest line.
		if (force || stick)
		{
			// updateVisualScroll makes the displayed position jump straight to the new scroll
			// amount instead of easing toward it over the next frames.
			this.messageScroll.setScrollY(this.messageScroll.getMaxY());
			this.messageScroll.updateVisualScroll();
		}
	}

	/**
	 * Re-wraps and re-sizes existing message labels to fit a new scroller width, without rebuilding
	 * them.
	 *
	 * @param width current width of the scroller
	 */
	private void resizeMessageLabels(float width)
	{
		// Only resizes labels already in the table: no label is created or removed and the scroll
		// position is not changed. The width formula matches refreshMessages, e.g. a 400 px
		// scroller gives 400 − 32 = 368 px labels.
		if (this.messageTable == null) return;
		float pad = 8f; // keep in sync with refreshMessages()
		float maxLabelWidth = Math.max(0f, width - pad * 2f - 10f - 6f);
		for (Actor actor : this.messageTable.getChildren())
		{
			// Only Label children are touched; any other actor in the table keeps its size.
			if (!(actor instanceof Label)) continue;
			Label label = (Label)actor;
			label.setFontScale(1.35f);
			label.setWrap(true);
			label.setAlignment(Align.left);
			label.setWidth(maxLabelWidth);
			label.setTouchable(Touchable.disabled);
			Cell<Label> cell = this.messageTable.getCell(label);
			// getCell returns null for an actor that has no cell in this table, which is the case
			// this check skips.
			if (cell != null) cell.width(maxLabelWidth).expandX().fillX().left();
		}
		// Only marks the layout invalid; the new widths take effect at the table's next layout
		// pass.
		this.messageTable.invalidateHierarchy();
	}
	/**
	 * Built once and held in static fields, so every instance of this HUD shares the same style
	 * and textures.
	 */
	private static ScrollPaneStyle scrollStyle;
	private static Texture scrollBarTexture,scrollKnobTexture;
	private static void buildScrollStyle()
	{
		// Later calls return at once, so the textures are created once.
		if(scrollStyle!=null) return;
		
		// The track and knob are plain white 10×64 fills differing only in alpha (0.18 and 0.70);
		// each pixmap is disposed right after upload because the Texture keeps its own copy of the
		// pixels.
		Pixmap pmap = new Pixmap(10, 64, Pixmap.Format.RGBA8888);
		pmap.setColor(1f,1f,1f,.18f); pmap.fill();
		scrollBarTexture = new Texture(pmap); pmap.dispose();
		pmap = new Pixmap(10, 64, Pixmap.Format.RGBA8888);
		pmap.setColor(1f,1f,1f,.70f); pmap.fill();
		scrollKnobTexture = new Texture(pmap); pmap.dispose();
		
		scrollStyle = new ScrollPaneStyle();
		// No background drawable, so whatever lies behind the scroller shows through.
		scrollStyle.background = null;
		scrollStyle.vScroll = new TextureRegionDrawable(new TextureRegion(scrollBarTexture));
		scrollStyle.vScrollKnob= new TextureRegionDrawable(new TextureRegion(scrollKnobTexture));
	}
	/**
	 * Applies the shared chat-message scroller style and disables horizontal scrolling, so the
	 * message list only ever scrolls vertically.
	 */
	private void applyScrollStyle()
	{
		// Called by both layouts right after the scroller's bounds are set; no-op while the
		// scroller is missing.
		if (this.messageScroll == null) return;
		buildScrollStyle();
		this.messageScroll.setStyle(scrollStyle);
		this.messageScroll.setFadeScrollBars(false);
		this.messageScroll.setScrollingDisabled(true, false); // vertical only
		this.messageScroll.setFlickScroll(true);
		this.messageScroll.setTouchable(Touchable.enabled);
		// Puts the horizontal bar at the top and the vertical bar on the right edge.
		this.messageScroll.setScrollBarPositions(false, true);
		// Forces vertical scrolling on, so the vertical bar and knob are drawn even when every
		// line fits.
		this.messageScroll.setForceScroll(false, true);
	}

	/**
	 * Guard so the repeating tick is added to the chat group at most once.
	 */
	private boolean refreshScheduled=false;
	/**
	 * Starts a repeating tick (about 30 per second) on the chat group that keeps the hint box
	 * pinned above the input field. Runs only once and only when the chat group exists.
	 */
	private void scheduleRefresh()
	{
		// Returns without setting the flag while the chat group is null, which is why openChat,
		// closeChat, sendChat and both layouts call this again. Scene2d keeps acting on hidden
		// actors, so the action keeps firing while chat is closed and tickRefresh checks
		// visibility itself.
		if (this.refreshScheduled || this.chatGroup == null) return;
		this.refreshScheduled = true;
		// forever(sequence(delay, run)) calls tickRefresh roughly every 33 ms; how often it really
		// fires depends on the frame rate, since the delay is counted down once per act.
		this.chatGroup.addAction(Actions.forever(
			Actions.sequence(
				Actions.delay(0.033f),
				Actions.run(this::tickRefresh)
			)
		));
	}
	// Re-pack the hint box to fit its content and snap it above the typing field
	private void tickRefresh()
	{
		// Every guard exits quietly, so the tick does nothing while chat is closed, while the
		// input stack or hint box is missing or hidden, or before the input stack has a laid-out
		// height.
		if (!this.isChatShown()) return;
		if (this.hintBox == null || this.chatInputStack == null) return;
		if (!this.chatInputStack.isVisible() || !this.hintBox.isVisible()) return;
		this.fitHintBox();
		// Visual height, including the stack's scale: in the narrow layout the stack is
		// inputFull/2 tall at scale 2, giving inputFull.
		float height = this.chatInputStack.getHeight() * this.chatInputStack.getScaleY();
		if (height <= 1f) return;  // not laid out yet
		final Settings s = this.settings;
		// Falls back to a 48 px tile when there are no settings.
		float tileSize = (s != null) ? (s.getTileSize() * s.zoom) : 48f;
		// Example: tile 32 at zoom 1.5 gives 48 px, so the hint box is at least 48 × 2.5 = 120 px
		// wide.
		float width = Math.max(this.hintBox.getWidth(),tileSize * 2.5f);
		// Right-aligns the hint box with the input stack's right edge and puts it 2 px above the
		// stack's top.
		float x = this.chatInputStack.getX() + this.chatInputStack.getWidth() * this.chatInputStack.getScaleX() - width;
		float y = this.chatInputStack.getY() + height + 2f;
		// A one-pixel tolerance keeps the box from being re-bounded and moved to the front on
		// every tick when nothing really moved; height differences alone do not count as a change.
		boolean changed = Math.abs(this.hintBox.getWidth() - width) > 1f
					   || Math.abs(this.hintBox.getX() - x) > 1f
					   || Math.abs(this.hintBox.getY() - y) > 1f;
		if (changed)
		{
			this.hintBox.setBounds(x, y, width, height);
			this.hintBox.toFront();
		}
	}
	// Pack the hint box to its label size
	private void fitHintBox()
	{
		// Transform is turned off and scale reset to 1 so that pack sizes the box in real pixels.
		if (this.hintBox == null) return;
		this.hintBox.setTransform(false);
		this.hintBox.setScale(1f);
		if (this.hintBox.getActor() instanceof Label)
		{
			Label hint = (Label)this.hintBox.getActor();
			hint.setFontScale(1.35f);
			// No wrapping, so the label's preferred width is the full single-line text width and
			// pack grows the box to fit it.
			hint.setWrap(false);
			// Align.center combined with Align.left gives text centred vertically and flush left.
			hint.setAlignment(Align.center | Align.left);
		}
		this.hintBox.invalidateHierarchy();
		// Packs the box to its content's preferred size; the callers then widen it to their
		// minimum width.
		this.hintBox.pack();
	}

	@Override
	public void openChat()
	{
		// Forced refresh, so a freshly opened chat always shows its newest lines.
		super.openChat();
		this.refreshMessages(true);
		this.scheduleRefresh();
	}

	@Override
	public void closeChat()
	{
		super.closeChat();
		// Not forced: the list is rebuilt but keeps its scroll position unless it was already at
		// the bottom.
		this.refreshMessages(false);
		this.scheduleRefresh();
	}

	@Override
	public void switchChatTab()
	{
		super.switchChatTab();
		// Not forced, so the stick test reads the scroll position left by the previous channel:
		// the new channel opens at its bottom only if the old view was at the bottom or fitted
		// entirely.
		this.refreshMessages(false);
	}

	@Override
	public void sendChat(String message)
	{
		super.sendChat(message);
		// Scheduled before the refresh; the forced refresh then scrolls to the bottom so the
		// player's own line is in view.
		this.scheduleRefresh();
		this.refreshMessages(true);
	}
	
    /** Stores a message of the local channel (last 25 kept) and refreshes the view if that channel is shown. */
    @Override
    public void receiveLocalMessage(String message)
    {
    	// The stored text is the stripIcons result, not the raw message.
    	final String clean = stripIcons(message);
    	this.localChat.add(clean);
    	// Adding the 26th line drops index 0, the oldest, leaving 25.
    	if (this.localChat.size() > 25) this.localChat.remove(0);
    	// Lines for a channel that is not showing are only stored; they appear when the player
    	// switches to that channel or opens chat on it.
    	if ((this.chatMode == ChatChannel.LOCAL) && this.isChatShown()) this.refreshMessages(false);
    }

    /** Stores a private message (last 25 kept) and refreshes the view if that channel is shown. */
    @Override
    public void receivePrivateMessage(String message)
    {
    	final String clean = stripIcons(message);
    	this.privateChat.add(clean);
    	// Same 25-line cap as the local channel: the oldest entry goes first.
    	if (this.privateChat.size() > 25) this.privateChat.remove(0);
    	// Refreshes only when the private channel is the one on screen.
    	if ((this.chatMode == ChatChannel.PRIVATE) && this.isChatShown()) this.refreshMessages(false);
    }

    /** Stores a guild message (last 25 kept) and refreshes the view if that channel is shown. */
    @Override
    public void receiveGuildMessage(String message)
    {
    	final String clean = stripIcons(message);
    	this.guildChat.add(clean);
    	// Same 25-line cap as the other channels.
    	if (this.guildChat.size() > 25) this.guildChat.remove(0);
    	if ((this.chatMode == ChatChannel.GUILD) && this.isChatShown()) this.refreshMessages(false);
    }

    /** Stores a global message (last 25 kept) and refreshes the view if that channel is shown. */
    @Override
    public void receiveGlobalMessage(String message)
    {
    	final String clean = stripIcons(message);
    	this.globalChat.add(clean);
    	// Same 25-line cap as the other channels.
    	if (this.globalChat.size() > 25) this.globalChat.remove(0);
    	if ((this.chatMode == ChatChannel.GLOBAL) && this.isChatShown()) this.refreshMessages(false);
    }
    /** Hides the exp bar group once the progress drops to zero or below. */
    @Override
    public void updateExperience(int level, float progress) 
    {
    	super.updateExperience(level,progress);
    	// Progress of zero or below hides the whole exp group; with a null bar nothing happens
    	// beyond the base update.
    	if((progress<=0)&&(this.expBar!=null))
    	{
    	// clear pending actions and hide
    	this.expBar.clearActions();
    	// Pending actions are cleared first, so any queued action on the bar can no longer change
    	// it after it is hidden.
    	this.expBar.setVisible(false);			
    	}
    }
    /** Re-layouts the HUD after the value changed. */
    @Override
    public void setGold(long number)
    {
    	super.setGold(number);
    	// Runs a full layout pass, because the changed value can change the packed width of the
    	// status table, which both layouts centre or scale from.
    	this.relayoutHud();    	
    }
    /** Re-layouts the HUD after the value changed. */
    @Override
    public void setSilver(long number)
    {
    	super.setSilver(number);
    	this.relayoutHud();    	
    }

    /** Re-layouts the HUD after the text changed. */
    @Override
    public void updateStatus(String message)
    {
    	super.updateStatus(message);
    	this.relayoutHud();    	
    }

    /** Re-runs the layout against the current stage size; no-op if the stage isn't initialized. */
    final void relayoutHud()
    {
    	// Skips the layout when there is no stage to size against.
    	if(this.stage!=null) 
    	{
        	this.applyLayout(this.stage.getWidth(), this.stage.getHeight());
    	}    	
    }
    
	/**
	 * Content changes trigger a full relayout; clearing content triggers nothing.
	 */
	@Override protected void onContentChanged(){this.relayoutHud();}	
	@Override protected void onContentCleared(){}	
	@Override protected void onSizeChanged(){this.relayoutHud();}	
	/**
	 * Ties go to the narrow layout: 1280×720 is wide, while 720×1280 and 800×800 are narrow.
	 */
	@Override protected void applyLayout(float width, float height) 
	{
		this.landscape=width > height;
		if(this.landscape) this.layoutWide(width,height);
		else this.layoutNarrow(width,height);
	}

	/**
	 * Positions and scales an {@link ImageButton} as one screen button: sets its size, position,
	 * bottom-left transform origin and scale, and makes it visible, front-most and touchable.
	 * The image is left unscaled and does not take touches.
	 *
	 * @param b     the button to place
	 * @param size  base pixel size
	 * @param scale uniform scale factor
	 * @param x     world x
	 * @param y     world y
	 */
	private void placeButton(com.badlogic.gdx.scenes.scene2d.ui.ImageButton b, float size, float scale, float x, float y)
	{
		// The button is sized to one unscaled tile and scaled about its bottom-left corner, so (x,
		// y) stays its visual corner and its on-screen footprint is size × scale.
		b.setSize(size, size);
		b.setPosition(x, y);
		b.setTransform(true);
		b.setScale(scale);
		b.setOrigin(Align.bottomLeft);
		b.setVisible(true);
		b.toFront();
		b.setTouchable(Touchable.enabled);
		// The icon cell is fixed to the same square and the image drawn at native size; the whole
		// button's scale then enlarges it. showJoystickButton switches the image back to fit
		// afterwards.
		if (b.getImageCell() != null) b.getImageCell().size(size, size).align(Align.center);
		if(b.getImage()!=null)
		{
		b.getImage().setScaling(com.badlogic.gdx.utils.Scaling.none);
		b.getImage().setTouchable(Touchable.disabled);
		}
	}

	/**
	 * Places an actor relative to a slot origin with separate x/y scales. Images are stretched;
	 * labels only get their font scaled by {@code sy}.
	 *
	 * @param a     the actor to place
	 * @param slotX slot origin x
	 * @param slotY slot origin y
	 * @param offX  x offset from the slot origin
	 * @param offY  y offset from the slot origin
	 * @param sx    x scale factor
	 * @param sy    y scale factor
	 */
	private void placeScaledActor(com.badlogic.gdx.scenes.scene2d.Actor a, float slotX, float slotY, float offX, float offY, float sx, float sy)
	{
		if (a == null) return;
		// Offsets are in the frame's unscaled units and are multiplied by the same scales as the
		// frame, so a child tracks it: offY 40 at scale 2 lands 80 px above the frame's bottom.
		a.setPosition(slotX + offX * sx, slotY + offY * sy);
		a.setOrigin(Align.bottomLeft);
		if (a instanceof com.badlogic.gdx.scenes.scene2d.ui.Image)
		{
			((com.badlogic.gdx.scenes.scene2d.ui.Image)a).setScaling(Scaling.stretch);
		}
		// Labels only get the y scale as their font scale, so their text is not stretched
		// sideways.
		if (a instanceof Label) ((Label)a).setFontScale(sy);
		else a.setScale(sx, sy);
		a.toFront();
	}

	/**
	 * Scales a label's font to {@code scaleCap}, then shrinks it further if its text would be
	 * wider than {@code targetWidth} pixels.
	 *
	 * @param label the label to fit
	 * @param targetWidth available width in pixels
	 * @param scaleCap maximum font scale to allow
	 */
	private void fitLabel(Label label, float targetWidth, float scaleCap)
	{
		// Nothing changes for a null label or a width of zero or less.
		if (label == null || targetWidth <= 0) return;
		label.setFontScale(scaleCap);
		label.invalidate();                        // so the preferred width is measured at the new scale
		float prefW = label.getPrefWidth();
		// Worked example: cap 2 with a preferred width of 300 px against a 240 px target gives 2 ×
		// 240 / 300 = 1.6. This relies on text width growing in proportion to font scale.
		if (prefW > targetWidth && prefW > 0)
		{
			label.setFontScale(scaleCap * (targetWidth / prefW));
			label.invalidate();
		}
	}

	/**
	 * Places an actor relative to a slot origin with one uniform scale. Images are stretched;
	 * labels only get their font scaled.
	 *
	 * @param a     the actor to place
	 * @param slotX slot origin x
	 * @param slotY slot origin y
	 * @param offX  x offset from the slot origin
	 * @param offY  y offset from the slot origin
	 * @param scale uniform scale factor
	 */
	private void placeUniformActor(com.badlogic.gdx.scenes.scene2d.Actor a, float slotX, float slotY, float offX, float offY, float scale)
	{
		if (a == null) return;
		// Same offset rule as placeScaledActor with one scale on both axes: offset (6, 21) at
		// scale 2 lands at slot + (12, 42).
		a.setPosition(slotX + offX * scale, slotY + offY * scale);
		a.setOrigin(Align.bottomLeft);
		if (a instanceof com.badlogic.gdx.scenes.scene2d.ui.Image)
		{
			((com.badlogic.gdx.scenes.scene2d.ui.Image)a).setScaling(Scaling.stretch);
		}
		if (a instanceof Label) ((Label)a).setFontScale(scale);
		else a.setScale(scale);
		a.toFront();
	}
	// ---------- Joystick (single instance) ----------
    private Group joystickGroup = null;
    /**
     * Children of joystickGroup, created by buildJoystick; the tint image is hidden by every show
     * call.
     */
    private com.badlogic.gdx.scenes.scene2d.ui.Image joystickKnob = null, joystickTint = null;
	/**
	 * 1×1 white texture shared by all instances, used as the tint overlay.
	 */
	private static Texture whiteTexture=null;
    private TextureRegionDrawable knobUpDrawable = null, knobDownDrawable = null;
    private com.badlogic.gdx.scenes.scene2d.Actor joystickTouchArea = null;
    /**
     * Last direction code sent (100 to 103); 0 until the first one. Package-private, like
     * joystickOn, so other classes in app.ui can read or change it.
     */
    byte direction=0;
	/**
	 * Creates the on-screen D-pad: a hidden tint overlay, the knob image and a touch area that
	 * forwards input to a {@link JoystickListener}. Adds it to the stage once.
	 */
	private void buildJoystick()
    {
    	// Returns at once when already built. When the pad face is missing the group stays null,
    	// every show call does nothing, and the build is tried again on the next show.
    	if (this.joystickGroup != null) return;
    	TextureRegion dpadBase = Assets.loadDpadFace();
    	if (dpadBase == null) return;   // asset missing
		this.joystickGroup = new Group();
		// The group is never scaled (show calls set its size directly), so transform is turned off
		// and children are drawn with plain offsets.
		this.joystickGroup.setTransform(false);
        // 1x1 white pixel for tint overlay
        if (whiteTexture == null) 
        {
            final Pixmap wp = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            wp.setColor(1f, 1f, 1f, 1f); wp.fill();
            whiteTexture = new Texture(wp); wp.dispose();
        }
        // tint overlay, hidden by default
		this.joystickTint = new com.badlogic.gdx.scenes.scene2d.ui.Image(new TextureRegionDrawable(new TextureRegion(whiteTexture)));
		this.joystickTint.setTouchable(Touchable.disabled);
		this.joystickTint.setVisible(false);
		this.joystickGroup.addActor(this.joystickTint);
        // Knob drawables: up = base face; down = pressed variant, falling back to the base face
		this.knobUpDrawable = new TextureRegionDrawable(new TextureRegion(dpadBase));
        TextureRegion dpadDown = Assets.getDpadFace();
		this.knobDownDrawable = new TextureRegionDrawable(new TextureRegion(dpadDown != null ? dpadDown : dpadBase));
        // Knob image
		this.joystickKnob = new com.badlogic.gdx.scenes.scene2d.ui.Image(this.knobUpDrawable);
		this.joystickKnob.setScaling(Scaling.fit);
		this.joystickKnob.setTouchable(Touchable.disabled);
		this.joystickGroup.addActor(this.joystickKnob);
        // Touch catcher
		this.joystickTouchArea = new com.badlogic.gdx.scenes.scene2d.Actor();
		this.joystickTouchArea.setTouchable(Touchable.enabled);
		// The listener is given this HUD.
		this.joystickTouchArea.addListener(new JoystickListener(this));
		this.joystickGroup.addActor(this.joystickTouchArea);
		// add once; visibility/position managed by layouts
		if (this.stage != null) this.stage.addActor(this.joystickGroup);
    }
	/**
     * Translates a touch position on the pad into one of four directions and forwards it to
     * {@link #stepListener} when it changes. Uses a 28% dead-zone around the center.
     * Mapping: 100=up, 101=right, 102=down, 103=left.
     *
     * @param px x within the pad
     * @param py y within the pad
     */
    final void updateJoystickDirection(float px, float py)
    {
        // Worked example on a 200×200 pad: centre (100, 100), dead zone 28. A touch at (150, 110)
        // has dx 50 and dy 10, so horizontal wins and 101 (right) is sent; (110, 90) lies inside
        // the dead zone and is ignored.
        if (this.joystickTouchArea == null) return;
        final float cx = this.joystickTouchArea.getWidth()/2f, cy = this.joystickTouchArea.getHeight()/2f;
		// Scene2d y grows upward, so a positive dy means the touch is above centre and maps to 100
		// (up).
		final float dx = (px - cx), dy = (py - cy);
		final float dead = Math.min(cx, cy) * 0.28f; // dead-zone relative to smaller axis
        // A touch in the dead zone returns without changing direction, so the last code stays in
        // force until a different one is chosen.
        if (Math.abs(dx) < dead && Math.abs(dy) < dead) return; // center dead-zone
        int dir;
        // Precedence: horizontal dominance if |dx|>=|dy|, else vertical
		if (Math.abs(dx) >= Math.abs(dy)) dir = dx >= 0 ? 101 : 103; // right/left
		else dir = dy >= 0 ? 100 : 102; // up/down
		if (dir == this.direction) return;   // only send on change
		this.direction = (byte)dir;
		// The codes 100 to 103 fit in a signed byte, so the cast keeps their values.
		if (this.stepListener != null) this.stepListener.accept((byte)dir);
    }
	/**
     * Places and shows the joystick at (x,y) with the given size. When {@code pressed} is set the
     * pressed art is used at 72% alpha.
     *
     * @param x       screen x
     * @param y       screen y
     * @param size    side length
     * @param pressed whether to use the pressed art
     */
    private void showJoystick(float x, float y, float size){ showJoystickAt(x, y, size, false); }
    /**
     * Builds the pad lazily; the children are set in the group's own coordinates, all starting at
     * (0, 0) with the same side length, so the knob and touch area exactly cover the group.
     */
    private void showJoystickAt(float x, float y, float size, boolean pressed)
    {
    	this.buildJoystick();
    	if (this.joystickGroup == null) return;
		this.joystickGroup.setVisible(true);
		this.joystickGroup.setBounds(x, y, size, size);
		// The tint overlay is hidden on every show.
		if (this.joystickTint != null) this.joystickTint.setVisible(false);
		if (this.joystickKnob != null)
		{
			this.joystickKnob.setBounds(0, 0, size, size);
			if (pressed)
			{
				if (this.knobDownDrawable != null) this.joystickKnob.setDrawable(this.knobDownDrawable);
				this.joystickKnob.setColor(1f, 1f, 1f, 0.72f);
			}
			else
			{
				if (this.knobUpDrawable != null) this.joystickKnob.setDrawable(this.knobUpDrawable);
				this.joystickKnob.setColor(Color.WHITE);
			}
		}
		if (this.joystickTouchArea != null) this.joystickTouchArea.setBounds(0, 0, size, size);
		this.joystickGroup.toFront();
    }
	/** Hides the joystick. */
    private void hideJoystick(){ if (this.joystickGroup != null) this.joystickGroup.setVisible(false); }
	/**
     * Toggles visibility and touch handling of the skill stacks, the center image and the extra
     * button.
     *
     * @param visible true to show them
     */
	private void setWidgetsVisible(boolean visible)
	{
		// Touchable.childrenOnly lets the buttons inside a stack take taps while the stack itself
		// never catches them; null entries are skipped.
		if (this.skillStacks != null)
		{
			for (Stack s : this.skillStacks)
			{
				if (s == null) continue;
				s.setVisible(visible);
				s.setTouchable(visible ? Touchable.childrenOnly : Touchable.disabled);
			}
		}
		if (this.centerImage != null) this.centerImage.setVisible(visible);
		if (this.extraButton != null)
		{
			this.extraButton.setVisible(visible);
			this.extraButton.setTouchable(visible ? Touchable.enabled : Touchable.disabled);
		}
	}

	/**
     * True when the on-screen D-pad should be used: it is switched on, nothing blocks touches,
     * no modal is open and the pad face image exists.
     */
	private boolean canShowJoystick()
	{
		// Every condition is checked again on each layout pass, so opening a modal or blocking
		// touches hides the pad at the next relayout.
		return (this.joystickOn && !this.isTouchBlocked() && !this.isModalOpen() && (Assets.loadDpadFace() != null));
	}

    /**
     * Created on first use by showJoystickButton and added to the stage once.
     */
    private com.badlogic.gdx.scenes.scene2d.ui.ImageButton joystickButton = null;
    /**
     * Package-visible switch read by canShowJoystick and showJoystickButton; the toggle button's
     * tint follows it on each layout.
     */
    boolean joystickOn=false;
	/** Builds the joystick toggle button with idle/active backgrounds and its icon. */
	private void buildJoystickButton()
    {
		// Built once; the up and down backgrounds come from the grid backgrounds and, when the
		// icon asset exists, the same icon is used for both states.
		if (this.joystickButton != null) return;
		ImageButtonStyle style = new ImageButtonStyle();
        style.up = Assets.gridBackgroundIdle;
        style.down = Assets.gridBackgroundActive;
        if (Assets.contextUseEquip != null)
        {
			TextureRegionDrawable icon = new TextureRegionDrawable(new TextureRegion(Assets.contextUseEquip));
            style.imageUp = icon;
            style.imageDown = icon;
        }
		this.joystickButton = new com.badlogic.gdx.scenes.scene2d.ui.ImageButton(style);
		this.joystickButton.addListener(new JoystickToggleListener(this));
		if (this.stage != null) this.stage.addActor(this.joystickButton);
    }
    /** Positions the toggle button and tints it green while the joystick is switched on.
     *
     * @param x     screen x
     * @param y     screen y
     * @param cell  base pixel size
     * @param scale scale factor
     */
    private void showJoystickButton(float x, float y, float cell, float scale)
    {
		this.buildJoystickButton();
		if (this.joystickButton == null) return;
		// placeButton leaves the image at native size; the next line switches it to fit so the
		// icon scales into the square.
		this.placeButton(this.joystickButton, cell, scale, x, y);
		if (this.joystickButton.getImage() != null) this.joystickButton.getImage().setScaling(Scaling.fit);
		// The colour multiplies the button's drawing, so the joystick-on state shows as a green
		// tint.
		this.joystickButton.setColor(this.joystickOn ? new Color(0.55f, 1f, 0.55f, 1f) : Color.WHITE);
	}

	/** Scales the status table to the grid width and places it just above the right grid. */
	private void layoutRightRail(float screenWidth, float screenHeight)
	{
		// Used by the narrow layout. Worked numbers: tile 32 at zoom 1.5 gives cell 48 and
		// gridSpan 3 × 48 + 2 × 2 = 148, so the rail starts at screenWidth − 152.
		if (this.statusTable == null) return;
		final float tileSize = this.settings.getTileSize();
		final float zoom = this.settings.zoom;
		final float cell = tileSize * zoom;
		final float gap = 2f;
		final float outerPad = 4f;
		final float gridSpan = (3f * cell) + (2f * gap);
		final float railX = screenWidth - outerPad - gridSpan;

		this.statusTable.pack();
		float packedW = this.statusTable.getWidth();
		// The table is scaled to span the grid but never shrunk: a packed width of 100 gives 1.48,
		// one of 200 gives 0.74, which is raised to 1. A zero width falls back to zoom, still at
		// least 1.
		float railScale = Math.max((packedW > 0f) ? (gridSpan / packedW) : zoom, 1f);

		this.statusTable.setTransform(true);
		this.statusTable.setScale(railScale);
		this.statusTable.setOrigin(Align.bottomLeft);
		// y = 4 + 148 + 2 = 154 in the example, just above the 3×3 button grid that starts at the
		// bottom pad.
		this.statusTable.setPosition(railX, outerPad + gridSpan + gap);
		this.statusTable.toFront();
		// Keeps the table drawn above the player frame when both exist.
		if ((this.playerFrame != null) && (this.statusTable.getZIndex() <= this.playerFrame.getZIndex())) this.statusTable.setZIndex(this.playerFrame.getZIndex() + 1);
		// While touch is blocked by a shop, the blocker, shop and extra button are brought back
		// above the table, and the minimap group and overlay group end up on top of everything.
		if (this.isTouchBlocked() && (this.shopGroup != null))
		{
			if (this.tileBlocker != null) this.tileBlocker.toFront();
			this.shopGroup.toFront();
			if (this.extraButton != null) this.extraButton.toFront();
		}
		if (this.isMinimapShown() && (this.minimapGroup != null)) this.minimapGroup.toFront();
		if (this.overlayGroup != null) this.overlayGroup.toFront();
	}
	private void layoutWide(float screenWidth, float screenHeight)
	{
		// Wide/landscape layout: a pane on each side (grid + player frame on one, buttons +
		// minimap on the other), chat in between.
		if(this.settings!=null) this.settings.fitToScreen(screenHeight);
		// Zoom is capped at 1.6 and then raised by 10%: zoom 2 becomes 1.76 and zoom 1 becomes
		// 1.1; tile 32 at 1.1 gives cell 35.2.
		float tileSize = this.settings.getTileSize(), zoom = Math.min(this.settings.zoom, 1.6f)*1.1f, cell = tileSize * zoom;
		final float gap = 2f;
		final float pad = 4f;
		// Worked numbers with cell 35.2: gridSpan = 105.6 + 4 = 109.6 and paneWidth = 117.6.
		final float gridSpan = 3f * cell + 2f * gap;
		final float paneWidth = gridSpan + pad * 2f;
		boolean leftHanded = this.settings != null && this.settings.isLeftHanded();
		final float leftX = pad;
		// rightX is the inner left edge of the right pane: on a 1280 px screen, 1280 − 117.6 + 4 =
		// 1166.4.
		final float rightX = screenWidth - paneWidth + pad;
		final float leftPaneEnd = leftX + paneWidth;
		final float rightPaneStart = rightX - pad;
		// Left-handed mode swaps the panes: the skill grid goes right and the button rail left.
		final float gridX = leftHanded ? rightX : leftX;
		final float railX = leftHanded ? leftX : rightX;
		// Screen height over 720, clamped to 1 to 2: 1080 gives 1.5, 600 gives 1. With 1.5,
		// frameScale is 2.97, labelScale 2.2275 and frameScaleX 3.7125.
		final float hudUiScale = Math.max(1f, Math.min(screenHeight / 720.0f, 2.0f));
		final float frameScale = 1.98f * hudUiScale;
		final float labelScale = 1.485f * hudUiScale;
		final float frameScaleX = frameScale * 1.25f;
		
		// backgrounds
		if (this.backdrop != null)
		{
			this.backdrop.setVisible(true);
			// The backdrop covers the right pane, and sideBackdrop the left, whichever way the
			// panes are swapped.
			this.backdrop.setSize(paneWidth, screenHeight);
			this.backdrop.setPosition(screenWidth - paneWidth, 0);
			this.backdrop.toBack();
		}

		// Created on the first wide layout only; unlike the main backdrop it lets touches through.
		if (this.sideBackdrop == null&&Assets.interfaceBackdrop!=null)
		{
			this.sideBackdrop = new com.badlogic.gdx.scenes.scene2d.ui.Image(Assets.interfaceBackdrop);
			this.sideBackdrop.setTouchable(Touchable.disabled);
			if (this.stage != null) this.stage.addActor(this.sideBackdrop);
		}
		if (this.sideBackdrop != null)
		{
			this.sideBackdrop.setVisible(true);
			this.sideBackdrop.setSize(paneWidth, screenHeight);
			this.sideBackdrop.setPosition(0, 0);
			this.sideBackdrop.toBack();
		}
		
		final float originY = pad;
		// Each pair is (column, row) for skill stack i, with row 0 at the bottom. Cell (1,0) is
		// left for extraButton, and the eighth entry shares (1,1) with centerImage.
		int[][] buttonCells = {{1,2},{0,2},{2,1},{0,0},{2,2},{0,1},{2,0},{1,1}};
		// Three cases follow: the pad replaces the skill grid in its place, the pad sits beside
		// the grid with pressed art, or there is no pad and the grid is shown.
		boolean wantJoy = this.canShowJoystick();
		boolean joyBeside = wantJoy && this.settings != null && this.settings.isJoystickBesideButtons();
		if (wantJoy && !joyBeside)
		{
			this.setWidgetsVisible(false);
			this.showJoystick(gridX, originY, gridSpan);					
		}
		else if (joyBeside)
		{
			this.setWidgetsVisible(true);
			// Beside the grid means just inside the central area: right of the left pane
			// (paneWidth + pad) in right-handed mode, left of the right pane in left-handed mode.
			float joyX = leftHanded?(screenWidth-paneWidth-gridSpan-pad):(paneWidth+pad);
			this.showJoystickAt(joyX, originY, gridSpan, true);
		}
		else
		{
			this.hideJoystick(); this.setWidgetsVisible(true);
		}
		// The grid, centre image and extra button are placed only when no pad is wanted or the pad
		// sits beside them.
		final boolean showButtonGrid = (!wantJoy) || joyBeside;

		// skill grid
		if (showButtonGrid && this.skillStacks != null)
		{
			for (int i=0; (i<buttonCells.length)&&(i<this.skillStacks.length); i++)
			{
				int cellX=buttonCells[i][0], cellY=buttonCells[i][1];
				Stack stack = this.skillStacks[i];
				if (stack == null) continue;
				// Each stack is one unscaled tile scaled by zoom, so its footprint is one cell and
				// the stride is cell + gap: column 2 starts 2 × 37.2 = 74.4 px from gridX.
				stack.setSize(tileSize, tileSize);
				stack.setTransform(true);
				stack.setScale(zoom);
				stack.setOrigin(Align.bottomLeft);
				stack.setPosition(gridX + cellX * (cell + gap), originY + cellY * (cell + gap));
				stack.setVisible(true);
				stack.toFront();
				stack.setTouchable(Touchable.childrenOnly);
				// Button children fill the stack with the icon fitted; plain images fill it and
				// keep their native size.
				for (Actor child:stack.getChildren())
				{
					if (child instanceof ImageButton)
					{
						((ImageButton)child).setFillParent(true);
						if (((ImageButton)child).getImage() != null) ((ImageButton)child).getImage().setScaling(Scaling.fit);
					}
					else
					{
						if (child instanceof Image)
						{
							((Image)child).setFillParent(true);
							((Image)child).setScaling(Scaling.none);
						}
					}
				}
			}
		}
		if (showButtonGrid && this.centerImage != null)
		{
			this.centerImage.setVisible(true);
			this.centerImage.setSize(tileSize, tileSize);
			this.centerImage.setOrigin(Align.bottomLeft);
			this.centerImage.setScale(zoom);
			this.centerImage.setPosition(gridX + 1 * (cell + gap), originY + 1 * (cell + gap));
			this.centerImage.setScaling(Scaling.none);
			this.centerImage.setTouchable(Touchable.disabled);
			this.centerImage.toFront();
		}
		if (showButtonGrid && this.extraButton != null)
		{
			float columnX = gridX + 1 * (cell + gap), rowY = originY;
			this.placeButton(this.extraButton, tileSize, zoom, columnX, rowY);
		}

		final float gridTop = originY + gridSpan;
		// Falls back to one cell of height when there is no player frame.
		final float statusHeight = (this.playerFrame != null) ? (this.playerFrame.getHeight() * frameScale) : cell;
		// Example: tile 32 at frameScale 1.98 gives a 41.2 px menu button.
		final float menuSize = tileSize * frameScale * 0.65f;
		final float frameTop = screenHeight - pad;
		// statusStartY works as a cursor moving down from the top: the frame, then the menu
		// button, then the buff row each push it lower, and the chat panel's top is read from
		// where it ends.
		float statusStartY = frameTop - statusHeight;
		// player frame with its bars and labels in the top-left corner
		if (this.playerFrame != null)
		{
			float frameX = leftX;
			float frameY = frameTop - statusHeight;
			this.playerFrame.setOrigin(Align.bottomLeft);
			this.playerFrame.setScale(frameScaleX, frameScale);
			this.playerFrame.setPosition(frameX, frameY);
			this.playerFrame.toFront();
			if (this.healthBarBack != null)
			{
				this.placeScaledActor(this.healthBarBack, frameX, frameY, 6f, 40f, frameScaleX, frameScale);				
				// The size is set in the frame's unscaled units after placement, so the back shows
				// as BAR_WIDTH × frameScaleX wide and 14 × frameScale tall.
				this.healthBarBack.setSize(BAR_WIDTH,14f);
			}
			// The bars use offsets 40, 21 and 10 in frame units for health, mana and stamina,
			// measured up from the frame's bottom.
			if (this.healthBar != null) this.placeScaledActor(this.healthBar, frameX, frameY, 6f, 40f, frameScaleX, frameScale);
			if (this.manaBar != null) this.placeScaledActor(this.manaBar, frameX, frameY, 6f, 21f, frameScaleX, frameScale);
			if (this.staminaBar != null) this.placeScaledActor(this.staminaBar, frameX, frameY, 6f, 10f, frameScaleX, frameScale);
			if (this.healthLabel != null)
			{
				this.healthLabel.setAlignment(Align.center); 
				this.healthLabel.setFontScale(labelScale);
				if ((this.healthBarBack != null) && (this.healthBar != null))
				{
					// The label gets the back's on-screen width and the bar's on-screen height, so
					// its centred text sits over the bar; fitLabel then shrinks the font if the
					// text is wider.
					this.healthLabel.setSize(this.healthBarBack.getWidth() * this.healthBarBack.getScaleX(), this.healthBar.getHeight() * this.healthBar.getScaleY());
					this.healthLabel.setPosition(this.healthBarBack.getX(), this.healthBar.getY());
					this.fitLabel(this.healthLabel, this.healthLabel.getWidth(), labelScale);
				}
				else
				{
					this.healthLabel.setWidth(BAR_WIDTH * frameScale);   // fallback
					// placeUniformActor sets the font scale to frameScale, which is why the next
					// line puts it back to labelScale.
					this.placeUniformActor(this.healthLabel,frameX,frameY,6f,40f, frameScale);
					this.healthLabel.setFontScale(labelScale);
				}
				this.healthLabel.toFront();
			}
			
			if (this.manaLabel != null)
			{
				this.manaLabel.setAlignment(Align.center); 
				this.manaLabel.setFontScale(labelScale);
				if ((this.manaBar != null) && (this.healthBarBack != null))
				{
					this.manaLabel.setSize(this.healthBarBack.getWidth() * this.healthBarBack.getScaleX(), this.manaBar.getHeight() * this.manaBar.getScaleY());
					this.manaLabel.setPosition(this.healthBarBack.getX(), this.manaBar.getY());
					this.fitLabel(this.manaLabel, this.manaLabel.getWidth(), labelScale);
				}
				else
				{
					this.manaLabel.setWidth(BAR_WIDTH * frameScale);   // fallback
					this.placeUniformActor(this.manaLabel,frameX,frameY,6f,21f, frameScale);
					this.manaLabel.setFontScale(labelScale);
				}
				this.manaLabel.toFront();
			}
			
			if (this.staminaLabel != null) 
			{		
				// Both layouts hide the stamina label while still placing the stamina bar.
				this.staminaLabel.setVisible(false);
			}
			
			if (this.levelLabel != null)
			{
				// The level label spans from 111 frame units to the frame's right edge: a frame
				// 160 units wide at frameScaleX 2.5 gives 400 − 277.5 = 122.5 px.
				float frameW = this.playerFrame.getWidth() * frameScaleX;
				float x = 111f * frameScaleX;
				this.levelLabel.setWidth(Math.max(0f, frameW - x));				
				this.levelLabel.setAlignment(Align.center);
				this.levelLabel.setFontScale(labelScale);
				if (this.healthBar != null)
				{
					this.levelLabel.setHeight(this.healthBar.getHeight() * this.healthBar.getScaleY());
					this.levelLabel.setPosition(frameX + x, this.healthBar.getY());
					this.fitLabel(this.levelLabel,this.levelLabel.getWidth(), labelScale);
				}
				else
				{
					this.levelLabel.setPosition(frameX + x, frameY + 40f*frameScale);
				}
				this.levelLabel.toFront();
			}
			statusStartY = frameTop - statusHeight;
		}
		if(this.menuButton!=null)
		{
		// The menu button is drawn untransformed at scale 1 and sized directly, so its square icon
		// cell is real pixels.
		this.menuButton.setTransform(false);
		this.menuButton.setScale(1f);
		// Use a square rect so the icon stays unscaled.
		this.menuButton.setSize(menuSize,menuSize);
		if ((this.menuButton.getImageCell() != null)) this.menuButton.getImageCell().size(menuSize,menuSize);
		// Moves the cursor below the frame by the button's height plus the gap.
		statusStartY-=menuSize+gap;
		this.menuButton.setPosition(leftX,statusStartY);
		this.menuButton.toFront();
		}
		// buffs/debuffs row
		if ((this.buffGroup != null)&&this.buffGroup.isVisible())
		{
			this.buffGroup.setTransform(true);
			this.buffGroup.setScale(frameScale);
			this.buffGroup.setOrigin(Align.bottomLeft);
			float bgH = this.buffGroup.getHeight() * frameScale;
			if (bgH > 0) 
			{
				statusStartY-=bgH+3f*frameScale;
				this.buffGroup.setPosition(leftX,statusStartY);
				this.buffGroup.toFront();
			}
		}

		// chat panel between the grid and the left column
		float panelTop = leftHanded ? (screenHeight - pad - gridSpan - gap) : (statusStartY - gap);
		float panelBottom = gridTop + gap;
		float panelHeight = panelTop - panelBottom;
		if (this.chatPanel != null)
		{
			// A panel of one cell's height or less is hidden.
			if (panelHeight > cell)
			{
				this.chatPanel.setVisible(true);
				// The size is divided by zoom and the panel scaled by zoom, so it shows as
				// gridSpan × panelHeight while its children lay out in unscaled units.
				this.chatPanel.setSize(gridSpan / zoom, panelHeight / zoom);
				this.chatPanel.setOrigin(Align.bottomLeft);
				this.chatPanel.setTransform(true);
				this.chatPanel.setScale(zoom);
				this.chatPanel.setPosition(gridX, panelBottom);
				this.chatPanel.setTouchable(Touchable.childrenOnly);
				this.chatPanel.toFront();
				if (this.chatPanelButton != null)
				{
					this.chatPanelButton.setFillParent(true);
					if (this.chatPanelButton.getImageCell() != null) this.chatPanelButton.getImageCell().expand().fill();
				}
				if (this.chatPanelOverlay != null) this.chatPanelOverlay.setFillParent(true);
			}
			else
			{
				this.chatPanel.setVisible(false);
			}
		}

		// button rail on the other side
		final float railY = pad;
		if (this.skillButtons != null)
		{
			// The two skill buttons sit in the bottom corners of the rail and the joystick toggle
			// is centred between them at (gridSpan − cell) / 2.
			if ((this.skillButtons.length > 0) && (this.skillButtons[0] != null)) this.placeButton(this.skillButtons[0], tileSize, zoom, railX, railY);
			if ((this.skillButtons.length > 1) && (this.skillButtons[1] != null)) this.placeButton(this.skillButtons[1], tileSize, zoom, railX + gridSpan - cell, railY);
		}
		this.showJoystickButton(railX + (gridSpan - cell) / 2f, railY, tileSize, zoom);
		final float matrixY = railY + cell + gap;
		// Row 0 is placed at the top, so gridButtons 0 to 2 form the top row and 6 to 8 the
		// bottom. The array must have at least nine entries.
		if (this.gridButtons != null)
		{
			for (int row=0; row<3; row++)
			{
				for (int col=0; col<3; col++)
				{
					int idx = row * 3 + col;
					if (idx < 9 && this.gridButtons[idx] != null)
					{
						this.placeButton(this.gridButtons[idx], tileSize, zoom, railX + col * (cell + gap), matrixY + (2 - row) * (cell + gap));
					}
				}
			}
		}
		// The row above the matrix holds bottomLeftButton, bottomRightButton and
		// bottomCenterButton in columns 0, 1 and 2.
		final float bottomRowY = matrixY + gridSpan + gap;
		if (this.bottomLeftButton != null) this.placeButton(this.bottomLeftButton, tileSize, zoom, railX, bottomRowY);
		if (this.bottomRightButton != null) this.placeButton(this.bottomRightButton, tileSize, zoom, railX + 1 * (cell + gap), bottomRowY);
		if (this.bottomCenterButton != null) this.placeButton(this.bottomCenterButton, tileSize, zoom, railX + 2 * (cell + gap), bottomRowY);
		final float buffBaseY = bottomRowY + cell;

		// buff icons in rows above the bottom buttons
		final float buffScale = zoom;
		// Buff cells are 27 units scaled by zoom. Example at zoom 1.1: 29.7 px icons, stepX 32.7,
		// three per row in a 109.6 px span, so seven visible icons take (7 + 2) / 3 = 3 rows and 3
		// × 31.7 = 95.1 px.
		final float buffCell = 27f;
		final float buffPx = buffCell * buffScale;
		float buffRowsHeight = 0f;
		if (this.buffIconContainers != null)
		{
			int visibleCount = 0;
			for (Container<?> b : this.buffIconContainers)
			{
				if (b != null && b.isVisible()) visibleCount++;
			}
			if (visibleCount > 0)
			{
				float stepX = buffPx + 3f;
				float stepY = buffPx + gap;
				int perRow = Math.max(1, (int) (gridSpan / stepX));
				buffRowsHeight = (visibleCount + perRow - 1) / perRow * stepY;
				float by = buffBaseY + gap;
				float bx = railX;
				int col = 0;
				// Icons fill a row left to right from railX, then start the next row one stepY
				// higher; hidden and null containers take no slot.
				for (Container<?> b : this.buffIconContainers)
				{
					if (b == null || !b.isVisible()) continue;
					if (col >= perRow)
					{
						col = 0;
						bx = railX;
						by += stepY;
					}
					b.setTransform(true);
					b.setScale(buffScale);
					b.setOrigin(Align.bottomLeft);
					b.setSize(buffCell, buffCell);
					b.setPosition(bx, by);
					b.toFront();
					bx += stepX;
					col++;
				}
			}
		}

		// minimap in the top-right corner
		float mapSize;
		// Left-handed, the minimap is one full grid span. Otherwise it takes whatever height is
		// left above the buff rows, kept between one cell and one grid span.
		if (leftHanded) mapSize = gridSpan;
		else mapSize = Math.max(cell, Math.min(gridSpan, screenHeight - pad - (buffBaseY + gap + buffRowsHeight)));
		if (this.minimapFrame != null)
		{
			// Centred across the right pane's grid span and aligned to the top pad.
			float mapX = rightX + (gridSpan - mapSize) / 2f;
			float mapY = screenHeight - pad - mapSize;
			this.minimapFrame.setVisible(true);
			this.minimapFrame.setPosition(mapX, mapY);
			this.minimapFrame.setSize(mapSize, mapSize);
			this.minimapFrame.setTransform(true);
			this.minimapFrame.setScale(1f);
			this.minimapFrame.setOrigin(Align.bottomLeft);
			// Clipping together with fillX scaling and centre alignment crops any part of the
			// image that runs past the square frame.
			this.minimapFrame.setClip(true);
			if (this.minimapImage != null)
			{
				this.minimapImage.setScaling(Scaling.fillX); this.minimapImage.setAlign(Align.center);
			}
			this.minimapFrame.toFront();
			if (this.minimapMarker != null)
			{
				this.minimapMarker.setVisible(true);
				float dot = 8f; this.minimapMarker.setSize(dot, dot);
				// An 8 px marker centred in the minimap frame.
				this.minimapMarker.setPosition(mapX + mapSize / 2f - dot / 2f, mapY + mapSize / 2f - dot / 2f);
				this.minimapMarker.toFront();
			}
		}

		// status table centered at the top
		if (this.statusTable != null)
		{
			this.statusTable.pack();
			float statsW = this.statusTable.getWidth();
			// Scaled by zoom × 1.05 but never below 1, then centred horizontally by its scaled
			// width and placed 4 px below the top pad.
			float statsScale = Math.max(zoom * 1.05f, 1f);
			this.statusTable.setTransform(true);
			this.statusTable.setScale(statsScale);
			this.statusTable.setOrigin(Align.bottomLeft);
			float x = (screenWidth - statsW * statsScale) / 2f;
			float y = screenHeight - pad - this.statusTable.getHeight() * statsScale - 4f;
			this.statusTable.setPosition(x, y);
			if (this.goldLabel != null) this.goldLabel.setFontScale(0.8f);
			if (this.silverLabel != null) this.silverLabel.setFontScale(0.8f);
			if (this.copperLabel != null) this.copperLabel.setFontScale(0.8f);
			this.statusTable.toFront();
		}
		if (this.expBar != null)
		{
			if ((this.expBarBack != null) && (this.expBarFrame != null) && (this.expBarLabel != null))
			{
				this.expBarFrame.setPosition(30f, 12f);
				this.expBackStartX = 8f + this.expBarOffset + 4f + 5f;
				// One back piece is the monster status backdrop's width when the back has a
				// drawable, otherwise 165 units.
				final float expBarBackWidth = (this.expBarBack.getDrawable() != null) ? Assets.monsterStatusBackdrop.getWidth() : 165F;
				// Pack back pieces between the left pane and the right pane.
				float expBackStartX = leftPaneEnd;
				float expBackEndX = rightPaneStart - pad - 12f;
				// Worked example on a 1280 px screen: the pieces span from 125.6 to 1146.4, so
				// 1020.8 px over a 261.4 px piece (165 × 1.98 × 0.8) gives about 3.9. The count is
				// not rounded and never drops below 1.
				this.expBarCount = Math.max(1f, (expBackEndX - (expBackStartX + pad)) / (expBarBackWidth * frameScale * 0.80f));
				this.expBarActive = true;
				this.expBarEnd = expBackEndX;
				this.expScale = frameScale * 0.80f;
				this.refitNameLabel();
			}
			this.expBar.setTransform(true);
			final float expBarGroupScale = frameScale * 0.80f;
			this.expBar.setScale(expBarGroupScale);
			this.expBar.setOrigin(Align.bottomLeft);
			final float expBarWidth = this.expBar.getWidth() * expBarGroupScale;
			final float expBarHeight = this.expBar.getHeight() * expBarGroupScale;
			// The exp group is right-aligned to pad left of the right pane and top-aligned to the
			// top pad.
			this.expBar.setPosition(rightPaneStart-pad-expBarWidth, screenHeight - pad - expBarHeight);
			this.expBar.toFront();
			// Keep the system message column underneath the exp group.
			if (this.chatTable != null)
			{
				// The right padding is the distance from the right pane's start to the screen edge
				// plus pad, e.g. 1280 − 1162.4 + 4 = 121.6; the top padding clears the exp group's
				// scaled height plus two gaps.
				this.chatTable.top().right().padTop(pad + expBarHeight + gap*2f).padRight(screenWidth - rightPaneStart + pad);
				this.chatTable.invalidateHierarchy();
				this.chatTable.toFront();
			}
		}
		
		// chat group between the two panes
		if ((this.chatGroup != null)&&this.chatGroup.isVisible()) {
			// Retried here in case the chat group was created after the constructor ran.
			this.scheduleRefresh();
			final float buttonSize = tileSize * zoom;
			final float inputGap = gap;
			final float tabExtra = 18f;
			final float tabColumnWidth = buttonSize + tabExtra;
			final float chatX = paneWidth + pad;
			// Chat spans the space between the two panes; its log is half the screen height and
			// the input sits on top at 0.85 of a cell: at 720 px high and cell 35.2 the group is
			// 360 + 2 + 29.9 = 391.9 tall.
			final float chatW = screenWidth - paneWidth * 2f - pad * 2f;
			// the log takes half the screen height
			final float logH = (screenHeight * 0.5f);
			final float inputFull = buttonSize*0.85f;
			final float groupH = logH + inputGap + inputFull;
			this.chatGroup.setPosition(chatX, pad);
			this.chatGroup.setSize(chatW, groupH);
			if (this.chatBackground != null)
			{
				this.chatBackground.setPosition(0, 0);
				this.chatBackground.setSize(chatW, logH);
			}
			
			if (this.chatScroll != null)
			{
				this.chatScroll.setTransform(true);
				this.chatScroll.setScale(zoom);
				this.chatScroll.setOrigin(Align.bottomLeft);				
				// Each tab cell becomes one unscaled tile square with a filled, fitted icon; the
				// invalidate and pack make the new cell sizes take effect before the scroller is
				// sized.
				if(this.chatScroll.getWidget() instanceof Table table)
				{
					for (Cell<?> cell4 : table.getCells())
					{
						cell4.size(tileSize,tileSize);
						if (!(cell4.getActor() instanceof ImageButton)) continue;
						ImageButton button4=(ImageButton)cell4.getActor();
						button4.getImageCell().expand().fill();
						if (button4.getImage() != null) button4.getImage().setScaling(Scaling.fit);
					}
					// relayout the tab column so new cell sizes take effect
					table.invalidate();
					table.pack();
				}
				// The width and height are divided by zoom because the scroller is scaled by zoom:
				// tile 32 at zoom 1.1 gives 32 + 16.4 = 48.4 units, 53.2 px on screen, which
				// equals cell + 18, the tab column width.
				this.chatScroll.setBounds(inputGap, inputGap, tileSize + tabExtra / zoom, (logH - 2f * inputGap) / zoom);
				this.chatScroll.setVisible(true);
				this.chatScroll.toFront();
				this.chatScroll.layout();
			}
			// Only tabs whose direct parent is the chat group are hidden; tabs inside the
			// scroller's table stay visible.
			if (this.localTab != null&&this.localTab.getParent()==this.chatGroup) this.localTab.setVisible(false);
			if (this.guildTab != null&&this.guildTab.getParent()==this.chatGroup) this.guildTab.setVisible(false);
			if (this.privateTab != null&&this.privateTab.getParent()==this.chatGroup) this.privateTab.setVisible(false);
			if (this.globalTab != null&&this.globalTab.getParent()==this.chatGroup) this.globalTab.setVisible(false);
			
			final float inputY = logH + inputGap;
			final float contentX = inputGap + tabColumnWidth + inputGap;
			final float contentW = chatW - contentX - inputGap;
			// typing field above the log
			if (this.chatInputStack != null)
			{
				// The input stack is sized at 1/1.8 of its target and scaled by 1.8, so it fills
				// contentW × inputFull on screen while the field inside lays out at the smaller
				// size and its text is drawn 1.8 times larger.
				final float innerScale=1.8f;
				this.chatInputStack.setTransform(true);
				this.chatInputStack.setScale(innerScale);
				this.chatInputStack.setOrigin(Align.bottomLeft);
				final float fieldW2 = contentW/innerScale;
				final float fieldH2 = inputFull/innerScale;
				this.chatInputStack.setSize(fieldW2, fieldH2);
				this.chatInputStack.setPosition(contentX, inputY);
				if (this.chatField != null) this.chatField.setBounds(0, 0, fieldW2, fieldH2);
				if (this.chatInputBackdrop != null) this.chatInputBackdrop.setSize(fieldW2, fieldH2);
			}
			if ((this.hintBox != null)&&this.hintBox.isVisible())
			{
				this.fitHintBox();
				this.hintBox.pack();
				// At least two cells wide and right-aligned to the content column; the 33 ms tick
				// then reapplies its own bounds, with a 2.5-tile minimum, whenever they differ by
				// more than a pixel.
				float hbW = Math.max(this.hintBox.getWidth(), cell*2f);
				// place above the input field in the same local coords
				this.hintBox.setBounds(contentX + contentW - hbW, inputY + inputFull + 2f, hbW, inputFull);
				this.hintBox.toFront();
			}
			float spY = inputGap;
			float spH = logH - inputGap * 2f;
			if (this.messageScroll != null)
			{
				// The scroller covers the log area right of the tab column; the labels are then
				// resized to the same width so wrapping follows it.
				this.messageScroll.setBounds(contentX, spY, contentW, spH);
				this.messageScroll.layout();
				this.applyScrollStyle();
				if (this.messageTable != null) 
				{
					this.messageTable.setWidth(contentW);
					this.messageTable.top().left();
				}
				this.resizeMessageLabels(contentW);
			}
			this.chatGroup.toFront();
		}
				
		// A non-forced rebuild, so the newly sized labels wrap correctly and the view stays where
		// the reader left it.
		if (this.isChatShown()) this.refreshMessages(false);
		this.refreshMessagesAt(screenWidth,screenHeight);
		this.layoutOverlays(screenWidth,screenHeight);
		// Final stacking pass: the backdrops go to the back, and because each toFront places its
		// actor above everything earlier, the order of these calls is the drawing order, with the
		// overlay group drawn last.
		if (this.backdrop != null) this.backdrop.toBack();
		if(this.sideBackdrop!=null) this.sideBackdrop.toBack();
		if (this.gridButtons != null)
		{
			for (com.badlogic.gdx.scenes.scene2d.ui.ImageButton b : this.gridButtons) if (b != null) b.toFront();
		}
		if (this.skillStacks != null)
		{
			for (Stack s : this.skillStacks) if (s != null) s.toFront();
		}
		if (this.extraButton != null) this.extraButton.toFront();
		if (this.statusTable != null) this.statusTable.toFront();
		if (this.minimapFrame != null)
		{
			this.minimapFrame.toFront();
			if (this.minimapMarker != null) this.minimapMarker.toFront();
		}
		if (this.bottomRightButton != null) this.bottomRightButton.toFront();
		if (this.bottomLeftButton != null) this.bottomLeftButton.toFront();
		if (this.bottomCenterButton != null) this.bottomCenterButton.toFront();
		if (this.skillButtons != null)
		{
			for (com.badlogic.gdx.scenes.scene2d.ui.ImageButton b : this.skillButtons) if (b != null) b.toFront();
		}
		if ((this.chatGroup != null)&&this.chatGroup.isVisible()) this.chatGroup.toFront();
		if ((this.chatPanel != null)&&this.chatPanel.isVisible()) this.chatPanel.toFront();
		// While a shop blocks touches, a full-screen blocker covers everything placed so far and
		// the shop sits above it; grid buttons, skill stacks and the extra button are lifted above
		// both and stay usable, while the three bottom-row buttons are left under the blocker and
		// disabled.
		if (this.isTouchBlocked()&&(this.shopGroup != null))
		{
			if (this.tileBlocker != null) 
			{
				this.tileBlocker.setVisible(true);
				this.tileBlocker.setBounds(0, 0, screenWidth, screenHeight);
				this.tileBlocker.toFront();
			}
			this.shopGroup.toFront();
			if (this.gridButtons != null)
			{
				for (com.badlogic.gdx.scenes.scene2d.ui.ImageButton b : this.gridButtons) 
				{
					if (b != null) 
					{
						b.toFront();
						b.setTouchable(Touchable.enabled);
					}
				}
			}
			if (this.skillStacks != null)
			{
				for (Stack s : this.skillStacks)
				{
					if (s != null) 
					{
						s.toFront();
						s.setTouchable(Touchable.childrenOnly);
					}
				}
			}
			if (this.extraButton != null) 
			{
				this.extraButton.toFront();
				this.extraButton.setTouchable(Touchable.enabled);
			}
			if (this.bottomRightButton != null) this.bottomRightButton.setTouchable(Touchable.disabled);
			if (this.bottomLeftButton != null) this.bottomLeftButton.setTouchable(Touchable.disabled);
			if (this.bottomCenterButton != null) this.bottomCenterButton.setTouchable(Touchable.disabled);
		}
		else
		{
			// Without a block the blocker is hidden and the bottom-row and extra buttons take
			// touches again.
			if (this.tileBlocker != null) this.tileBlocker.setVisible(false);
			if (this.bottomRightButton != null) this.bottomRightButton.setTouchable(Touchable.enabled);
			if (this.bottomLeftButton != null) this.bottomLeftButton.setTouchable(Touchable.enabled);
			if (this.bottomCenterButton != null) this.bottomCenterButton.setTouchable(Touchable.enabled);
			if (this.extraButton != null) this.extraButton.setTouchable(Touchable.enabled);
		}
		if (this.isMinimapShown() && (this.minimapGroup != null)) this.minimapGroup.toFront();
		if (this.overlayGroup != null) this.overlayGroup.toFront();
	}
	private void layoutNarrow(float screenWidth, float screenHeight)
	{
		// Narrow layout: footer with the skill grid on the left and the button grid, minimap and
		// status table on the right; chat above the footer, player frame at the top.
		if(this.settings!=null) this.settings.fitToScreen(screenWidth);
		// Hides the inherited background field and the side backdrop; the main backdrop is reused
		// below as the footer.
		if (this.background != null) this.background.setVisible(false);
		if (this.sideBackdrop != null) this.sideBackdrop.setVisible(false);
		// Unlike the wide layout, zoom is used without a cap.
		float tileSize = this.settings.getTileSize(), zoom = this.settings.zoom, cell = tileSize * zoom;
		float gap = (2f);
		float pad = 4f;
		float pane = (3f * cell + 2f * gap);        // one 3x3 grid
		// measure the status stack height
		float statusHeight = 0;
		if (this.statusTable != null) 	        
		{
			this.statusTable.pack();
			float statW = this.statusTable.getWidth();
			// Scaled like the right rail but with 0.9 applied before the minimum of 1: pane 148
			// with a packed width of 100 gives 1.332.
			float scale = Math.max((statW > 0 ? (pane / statW) : zoom)*0.9f, 1f);
			statusHeight = this.statusTable.getHeight() * scale;
		}
		// minimap = what remains of the right column; keep a 1-cell minimum
		float leftColumn = pane + gap + pane;
		float rightColumn = pane + gap + statusHeight + gap;
		float minimapHeight = leftColumn - rightColumn;
		if (minimapHeight < cell) minimapHeight=cell;
		float footerHeight = pad + Math.max(leftColumn, rightColumn + minimapHeight) + pad;
		// footer backdrop
		if (this.backdrop != null)
		{
			this.backdrop.setVisible(true);
			this.backdrop.setSize(screenWidth, footerHeight);
			this.backdrop.setPosition(0, 0);
			this.backdrop.toBack();
		}
		float originX = pad, originY = pad;
		// Same (column, row) pattern as the wide layout, with row 0 at the bottom.
		int[][] gridCells = {{1,2},{0,2},{2,1},{0,0},{2,2},{0,1},{2,0},{1,1}};
		boolean hasDpad = Assets.loadDpadFace() != null;
		float stacksY = originY + pane + gap;
		// The pad sits just left of the right button grid and is pushed right of the bottom-left
		// button column when the screen is narrow: a 720 px screen gives 720 − 4 − 148 − 2 − 148 =
		// 418.
		float joystickX = Math.max(originX + cell + gap, screenWidth - pad - pane - gap - pane);
		// Here the pad is shown whenever its face image exists, regardless of joystickOn.
		if (hasDpad) this.showJoystick(joystickX, originY, pane);
		else this.hideJoystick();
		this.setWidgetsVisible(true);

		// This path requires skillStacks to be non-null.
		for (int i=0; (i<gridCells.length)&&(i<this.skillStacks.length); i++)
		{
			int col=gridCells[i][0], row=gridCells[i][1];
			Stack stack = this.skillStacks[i];
			if (stack == null) continue;
			stack.setSize(tileSize, tileSize);
			stack.setTransform(true);
			stack.setScale(zoom);
			stack.setOrigin(Align.bottomLeft);
			// The skill grid sits one pane plus a gap above the bottom, over the column of three
			// bottom buttons.
			stack.setPosition(originX + col * (cell + gap), stacksY + row * (cell + gap));
			stack.setVisible(true);
			stack.toFront();
			stack.setTouchable(Touchable.childrenOnly);
			for (Actor child:stack.getChildren())
			{
				if (child instanceof ImageButton) 
				{
					((ImageButton)child).setFillParent(true);
					if (((ImageButton)child).getImage() != null) ((ImageButton)child).getImage().setScaling(Scaling.fit);
				}
				else
				{
					if (child instanceof Image) 
					{
						((Image)child).setFillParent(true);
						((Image)child).setScaling(Scaling.none);
					}
				}
			}
		}
		if (this.centerImage != null)
		{
			this.centerImage.setVisible(true);
			this.centerImage.setSize(tileSize, tileSize);
			this.centerImage.setOrigin(Align.bottomLeft);
			this.centerImage.setScale(zoom);
			this.centerImage.setPosition(originX + 1 * (cell + gap), stacksY + 1 * (cell + gap));
			this.centerImage.setScaling(Scaling.none);
			this.centerImage.setTouchable(Touchable.disabled);
			this.centerImage.toFront();
		}
		if (this.extraButton != null)
		{
			float columnX = originX + 1 * (cell + gap), rowY = stacksY;
			this.placeButton(this.extraButton, tileSize, zoom, columnX, rowY);
		}

		// right column: button grid
		float cx = screenWidth - pad - pane;
		float gridY = originY;
		for (int row=0; row<3; row++)
		{
			for (int col=0; col<3; col++)
			{
				int idx = row * 3 + col;
				if (idx < 9 && this.gridButtons[idx] != null)
				{
					this.placeButton(this.gridButtons[idx], tileSize, zoom, cx + col * (cell + gap), gridY + (2 - row) * (cell + gap));
				}
			}
		}

		// bottom-left stack of three buttons
		float stackX = originX;
		// The three bottom buttons stack upward in column 0: left at the bottom, centre above it,
		// right on top.
		if (this.bottomLeftButton != null) this.placeButton(this.bottomLeftButton, tileSize, zoom, stackX, originY);
		if (this.bottomCenterButton != null) this.placeButton(this.bottomCenterButton, tileSize, zoom, stackX, originY + cell + gap);
		if (this.bottomRightButton != null) this.placeButton(this.bottomRightButton, tileSize, zoom, stackX, originY + 2f * (cell + gap));

		// The narrow layout never uses the chat panel, so it is both hidden and made untouchable.
		if (this.chatPanel != null) {this.chatPanel.setVisible(false);this.chatPanel.setTouchable(Touchable.disabled);}

		if (this.statusTable != null)
		{
			this.layoutRightRail(screenWidth,screenHeight);
			if (this.goldLabel != null) this.goldLabel.setFontScale(0.8f);
			if (this.silverLabel != null)  this.silverLabel.setFontScale(0.8f);
			if (this.copperLabel != null) this.copperLabel.setFontScale(0.8f);
		}
		
		// minimap above the status table
		float statusY = gridY + pane + gap + statusHeight + gap;
		if (this.minimapFrame != null)
		{
			this.minimapFrame.setVisible(true);
			this.minimapFrame.setPosition(cx, statusY);
			this.minimapFrame.setSize(pane,minimapHeight);
			this.minimapFrame.setTransform(true);
			this.minimapFrame.setScale(1f);
			this.minimapFrame.setOrigin(Align.bottomLeft);
			this.minimapFrame.setClip(true);
			if (this.minimapImage != null)
			{
				this.minimapImage.setScaling(Scaling.fillX); this.minimapImage.setAlign(Align.center);
			}
			this.minimapFrame.toFront();
			if (this.minimapMarker != null)
			{
				this.minimapMarker.setVisible(true);
				float dot = 10f; this.minimapMarker.setSize(dot, dot);
				float mcx = this.minimapFrame.getX() + this.minimapFrame.getWidth() / 2f, mcy = this.minimapFrame.getY() + this.minimapFrame.getHeight() / 2f;
				this.minimapMarker.setPosition(mcx - dot / 2f, mcy - dot / 2f);
				this.minimapMarker.toFront();
			}
		}
		
		// two skill buttons left of the minimap
		if (this.skillButtons != null)
		{
			// Skill buttons are shrunk so that three of them fit the minimap height: minimap 86
			// with tile 32 gives (86 − 4) / 3 / 32 ≈ 0.854, a 27.3 px button, unless zoom is
			// smaller.
			float matrixScale=Math.min(zoom,(minimapHeight-2f*gap)/3f/tileSize);
			float vCell=tileSize*matrixScale;
			float px = cx-gap-vCell;
			if ((this.skillButtons.length > 0) && (this.skillButtons[0] != null)) this.placeButton(this.skillButtons[0],tileSize,matrixScale,px,statusY+minimapHeight-vCell);
			// The narrow layout never uses the joystick toggle, so it is hidden and disabled.
			if(this.joystickButton!=null) {this.joystickButton.setVisible(false); this.joystickButton.setTouchable(Touchable.disabled);}
			if ((this.skillButtons.length > 1) && (this.skillButtons[1] != null)) this.placeButton(this.skillButtons[1],tileSize,matrixScale,px,statusY);
		}

		if(this.buffIconContainers != null)
		{
			// one column of small icons, stacked downward left of the center
			final float buffScale = zoom,cellSize = 27f, cellPx = cellSize * buffScale;
			// Icons form one column whose x is one icon plus three gaps left of the screen
			// centre's cell, starting level with the minimap's top and stepping down by an icon
			// plus 3 px.
			float bx = (screenWidth-cell)/2f;
			boolean hasVisible = false;
			for (Container<?> b : buffIconContainers)
                    if (b!=null && b.isVisible()) {hasVisible=true; break;}
			if (hasVisible) 
			{
				final float startX=bx-cellPx-gap*3;
				float by=statusY+minimapHeight-cellPx;
				for (Container<?> b : buffIconContainers)
				{
					if (b==null||!b.isVisible())continue;
					b.setTransform(true);
					b.setScale(buffScale);
					b.setOrigin(Align.bottomLeft);
					b.setSize(cellSize,cellSize);
					b.setPosition(startX,by);
					b.toFront();
					by -= cellPx + 3f;
				}
			}
		}

		// chat group above the footer
		if ((this.chatGroup != null)&&this.chatGroup.isVisible())
		{
			this.scheduleRefresh();
			float buttonSize = tileSize * zoom;
			float inputGap = gap;
			float tabExtra = 20f;
			float tabColumnWidth = buttonSize + tabExtra;
			float chatX = pad;
			float chatWidth = screenWidth - pad * 2f;
			// The log is 3.5 buttons tall and the input 0.95 of a button, with a 20 px tab
			// allowance; the whole group sits one gap above the footer.
			float logH = 3.5f * buttonSize;
			float inputFull = buttonSize * 0.95f;
			float groupH = logH + inputGap + inputFull;
			this.chatGroup.setPosition(chatX, footerHeight + gap);
			this.chatGroup.setSize(chatWidth, groupH);
			if (this.chatBackground != null)
			{
				this.chatBackground.setPosition(0, 0);
				this.chatBackground.setSize(chatWidth, logH);
			}
			if (this.chatScroll != null)
			{
				this.chatScroll.setTransform(true);
				this.chatScroll.setScale(zoom);
				this.chatScroll.setOrigin(Align.bottomLeft);				
				if(this.chatScroll.getWidget() instanceof Table table)
				{
					for (Cell<?> cell4 : table.getCells())
					{
						cell4.size(tileSize,tileSize);
						if (!(cell4.getActor() instanceof ImageButton)) continue;
						ImageButton button4=(ImageButton)cell4.getActor();
						button4.getImageCell().expand().fill();
						if (button4.getImage() != null) button4.getImage().setScaling(Scaling.fit);
					}
					// relayout the tab column so new cell sizes take effect
					table.invalidate();
					table.pack();
				}
				// Same division by zoom as the wide layout, so the tab column shows as cell + 20
				// px wide.
				this.chatScroll.setBounds(inputGap, inputGap, tileSize + tabExtra / zoom, (logH - inputGap * 2f) / zoom);
				this.chatScroll.setVisible(true);
				this.chatScroll.toFront();
				this.chatScroll.layout();
			}
			if (this.localTab != null&&this.localTab.getParent()==this.chatGroup) this.localTab.setVisible(false);
			if (this.guildTab != null&&this.guildTab.getParent()==this.chatGroup) this.guildTab.setVisible(false);
			if (this.privateTab != null&&this.privateTab.getParent()==this.chatGroup) this.privateTab.setVisible(false);
			if (this.globalTab != null&&this.globalTab.getParent()==this.chatGroup) this.globalTab.setVisible(false);
			
			float inputY = logH + inputGap;
			float contentX = inputGap + tabColumnWidth + inputGap;
			float contentW = chatWidth - contentX - inputGap;
			// typing field above the log
			if (this.chatInputStack != null)
			{
				// Scale 2 here, against 1.8 in the wide layout; the stack is sized at half its
				// target for the same reason.
				final float innerScale=2f;
				this.chatInputStack.setTransform(true);
				this.chatInputStack.setScale(innerScale);
				this.chatInputStack.setOrigin(Align.bottomLeft);
				final float inputWidth = contentW/innerScale;
				final float inputHeight2 = inputFull/innerScale;
				this.chatInputStack.setSize(inputWidth, inputHeight2);
				this.chatInputStack.setPosition(contentX, inputY);
				if (this.chatField != null) this.chatField.setBounds(0, 0, inputWidth, inputHeight2);
				if (this.chatInputBackdrop != null) this.chatInputBackdrop.setSize(inputWidth, inputHeight2);
			}
			if ((this.hintBox != null)&&this.hintBox.isVisible())
			{
				this.fitHintBox();
				this.hintBox.pack();
				// Minimum width is 2.5 cells here, against 2 in the wide layout.
				float hbW = Math.max(this.hintBox.getWidth(), cell*2.5f);
				this.hintBox.setBounds(contentX + contentW - hbW, inputY + inputFull + 2f, hbW, inputFull);
				this.hintBox.toFront();
			}
			float msgY = inputGap;
			float msgH = logH - inputGap * 2f;
			// bind the log scroll pane
			if (this.messageScroll != null)
			{
				this.messageScroll.setBounds(contentX, msgY, contentW, msgH);
				this.messageScroll.layout();
				this.applyScrollStyle();
				if (this.messageTable != null) 
				{
					this.messageTable.setWidth(contentW);
					this.messageTable.top().left();
				}
				this.resizeMessageLabels(contentW);
			}
			this.chatGroup.toFront();
		}
		if (this.isChatShown()) this.refreshMessages(false);

		// player frame, menu button and buffs at the top-left
		float hudUiScale = Math.max(1f, Math.min(screenWidth / 720f, 2f));
		float frameTexWidth = Assets.playerStatusBackground != null ? Assets.playerStatusBackground.getWidth() : 165f;
		float expPieceWidth = Assets.monsterStatusBackdrop != null ? Assets.monsterStatusBackdrop.getWidth() : frameTexWidth;
		float edgeGap = 16f;
		// Worked example on a 720 px screen with 165-unit textures: (720 − 8 − 16) / (181.5 +
		// 247.5) ≈ 1.622, below 2, so frameScale is 1.622, labelScale 1.217 and frameScaleX 1.784.
		float frameScale = Math.min(2f * hudUiScale, (screenWidth - pad * 2f - edgeGap) / Math.max(1f, frameTexWidth * 1.1f + expPieceWidth * 1.5f));
		float labelScale = 1.5f * (frameScale / 2f);
		float frameScaleX = frameScale * 1.1f;
		float topInset = 35f;
		float scaleX = frameScaleX;
		float scaleY = frameScale;
		float textScale = labelScale;
		// When the centred element reports a positive half width and the frame would reach into
		// it, the frame's x and y scales and its text scale all shrink by the same factor.
		float centerHalf = this.centerHalfWidth();
		if (centerHalf > 0f && this.playerFrame != null)
		{
			// shrink the frame if it would reach the centered element
			float room = screenWidth / 2f - centerHalf - pad - 8f;
			float frameW = this.playerFrame.getWidth() * frameScaleX;
			if (room > 0f && frameW > room)
			{
				float shrink = room / frameW;
				scaleX *= shrink;
				scaleY *= shrink;
				textScale *= shrink;
			}
		}
		// The player frame, bars and labels are laid out only inside this branch, so they are not
		// repositioned while menuButton is null.
		if (this.menuButton != null)
		{
			float mbSize = tileSize * frameScale * 0.55f;
			float frameH = (this.playerFrame != null ? this.playerFrame.getHeight() : 0f) * scaleY;
			float menuGap = 4f;
			// Computed from the top: the frame sits above the button with a 4 px gap, so the
			// frame's top lands at screenHeight − pad − topInset.
			float menuY = screenHeight - pad - topInset - (frameH + menuGap + mbSize);
			this.menuButton.setTransform(false);
			this.menuButton.setScale(1f);
			this.menuButton.setSize(mbSize,mbSize);
			if ((this.menuButton.getImageCell() != null)) this.menuButton.getImageCell().size(mbSize,mbSize);
			this.menuButton.setPosition(pad,menuY);
			this.menuButton.toFront();
			if ((this.buffGroup != null) && this.buffGroup.isVisible())
			{
				this.buffGroup.setTransform(true);
				this.buffGroup.setScale(zoom);
				this.buffGroup.setOrigin(Align.bottomLeft);
				float bgH = this.buffGroup.getHeight() * zoom;
				if (bgH > 0f)
				{
					// The buff group hangs one gap below the menu button, scaled by zoom rather
					// than frameScale.
					this.buffGroup.setPosition(pad, menuY - gap - bgH);
					this.buffGroup.toFront();
				}
			}
			if (this.playerFrame != null)
			{
				float frameX = pad;
				float frameY = menuY + menuGap + mbSize;
				this.playerFrame.setOrigin(Align.bottomLeft);
				this.playerFrame.setScale(scaleX, scaleY);
				this.playerFrame.setPosition(frameX, frameY);
				this.playerFrame.toFront();
				// Unlike the wide layout, this path sets sizes without null checks, so
				// healthBarBack, healthBar and manaBar must exist.
				this.placeScaledActor(this.healthBarBack, frameX, frameY, 6f, 40f, scaleX, scaleY);
				this.healthBarBack.setSize(BAR_WIDTH, 14f);
				this.placeScaledActor(this.healthBar, frameX, frameY, 6f, 40f, scaleX, scaleY);
				this.placeScaledActor(this.manaBar, frameX, frameY, 6f, 21f, scaleX, scaleY);
				this.placeScaledActor(this.staminaBar, frameX, frameY, 6f, 10f, scaleX, scaleY);
				if (this.healthLabel != null)
				{
					this.healthLabel.setAlignment(Align.center);
					this.healthLabel.setFontScale(textScale);
					this.healthLabel.setSize(this.healthBarBack.getWidth() * this.healthBarBack.getScaleX(), this.healthBar.getHeight() * this.healthBar.getScaleY());
					this.healthLabel.setPosition(this.healthBarBack.getX(), this.healthBar.getY());
					this.fitLabel(this.healthLabel, this.healthLabel.getWidth(), textScale);
					this.healthLabel.toFront();
				}
				if (this.manaLabel != null)
				{
					this.manaLabel.setAlignment(Align.center);
					this.manaLabel.setFontScale(textScale);
					this.manaLabel.setSize(this.healthBarBack.getWidth() * this.healthBarBack.getScaleX(), this.manaBar.getHeight() * this.manaBar.getScaleY());
					this.manaLabel.setPosition(this.healthBarBack.getX(), this.manaBar.getY());
					this.fitLabel(this.manaLabel, this.manaLabel.getWidth(), textScale);
					this.manaLabel.toFront();
				}
				if (this.staminaLabel != null) this.staminaLabel.setVisible(false);
				if (this.levelLabel != null)
				{
					float frameW = this.playerFrame.getWidth() * scaleX;
					float x = 111f * scaleX;
					this.levelLabel.setWidth(Math.max(0f, frameW - x));
					this.levelLabel.setAlignment(Align.center);
					this.levelLabel.setFontScale(textScale);
					this.levelLabel.setHeight(this.healthBar.getHeight() * this.healthBar.getScaleY());
					this.levelLabel.setPosition(frameX + x, this.healthBar.getY());
					this.fitLabel(this.levelLabel, this.levelLabel.getWidth(), textScale);
					this.levelLabel.toFront();
				}
			}
		}
		if (this.expBar != null)
		{
			float expBarScale = frameScale;
			float minX = this.expBarMinX(screenWidth);
			if (minX > 0f)
			{
				float room = screenWidth - pad - 12f - minX;
				// If a positive minimum x leaves less room than one piece, the scale shrinks to
				// fit but not below 55% of frameScale: a 165-unit piece with 200 px of room gives
				// 200 / 165 ≈ 1.212, above 0.55 × 1.622 ≈ 0.892.
				if (room > 0f && expPieceWidth * frameScale > room) expBarScale = Math.max(frameScale * 0.55f, room / expPieceWidth);
			}
			if ((this.expBarBack != null) && (this.expBarFrame != null) && (this.expBarLabel != null))
			{
				this.expBarFrame.setPosition(30f, 12f);
				this.expBackStartX = 8f + this.expBarOffset + 4f + 5f;
				float frameRight = pad + frameTexWidth * frameScaleX;
				float expBackEndX = screenWidth - pad - 12f;
				// Pieces fill from the larger of the frame's right edge plus 16 px and the minimum
				// x, up to pad + 12 px from the right edge; the count is not rounded and is at
				// least 1.
				this.expBarCount = Math.max(1f, (expBackEndX - Math.max(frameRight + edgeGap, this.expBarMinX(screenWidth))) / (expPieceWidth * expBarScale));
				this.expBarActive = true;
				this.expBarEnd = expBackEndX;
				this.expScale = expBarScale;
				this.refitNameLabel();
			}
			this.expBar.setTransform(true);
			this.expBar.setScale(expBarScale);
			this.expBar.setOrigin(Align.bottomLeft);
			float expBarWidth = this.expBar.getWidth() * expBarScale;
			float expBarHeight = this.expBar.getHeight() * expBarScale;
			// Right-aligned pad + 12 px from the screen edge and top-aligned below topInset.
			this.expBar.setPosition(screenWidth - pad - 12f - expBarWidth, screenHeight - pad - topInset - expBarHeight);
			this.expBar.toFront();
			if (this.chatTable != null)
			{
				// Places the message column under the exp group, using the same topInset and right
				// margin as the exp group.
				this.chatTable.top().right().padTop(pad + topInset + expBarHeight + gap * 2f).padRight(pad + 12f);
				this.chatTable.invalidateHierarchy();
				this.chatTable.toFront();
			}
		}
		
		this.refreshMessagesAt(screenWidth,screenHeight);
		this.layoutOverlays(screenWidth,screenHeight);
		if (this.backdrop != null) this.backdrop.toBack();
		// Grid buttons, skill stacks and the extra button are lifted in this pass only while
		// controlsShown is set.
		if(this.controlsShown)
		{
			for (com.badlogic.gdx.scenes.scene2d.ui.ImageButton b : this.gridButtons) if (b != null) b.toFront();
			for (Stack s : this.skillStacks) if (s != null) s.toFront();
			if (this.extraButton != null) this.extraButton.toFront();
		}
		if (this.statusTable != null) this.statusTable.toFront();
		if (this.minimapFrame != null)
		{
			this.minimapFrame.toFront();
			if (this.minimapMarker != null) this.minimapMarker.toFront();
		}
		if (this.bottomRightButton != null) this.bottomRightButton.toFront();
		if (this.bottomLeftButton != null) this.bottomLeftButton.toFront();
		if (this.bottomCenterButton != null) this.bottomCenterButton.toFront();
		// skillButtons must be non-null here.
		for (com.badlogic.gdx.scenes.scene2d.ui.ImageButton b : this.skillButtons) if (b != null) b.toFront();
		if ((this.chatGroup != null)&&this.chatGroup.isVisible()) this.chatGroup.toFront();
		if ((this.chatPanel != null)&&this.chatPanel.isVisible()) this.chatPanel.toFront();
		if (this.isTouchBlocked()&&(this.shopGroup != null))
		{
			if (this.tileBlocker != null){ this.tileBlocker.setVisible(true); this.tileBlocker.setBounds(0, 0, screenWidth, screenHeight); this.tileBlocker.toFront();}
			this.shopGroup.toFront();
			if (this.controlsShown)
			{
				for (com.badlogic.gdx.scenes.scene2d.ui.ImageButton b : this.gridButtons){if (b != null) {b.toFront(); b.setTouchable(Touchable.enabled);}}
				// Unlike the wide layout, a shop block disables the skill stacks here, while grid
				// buttons and the extra button stay usable above the blocker.
				for (Stack s : this.skillStacks){if (s != null) {s.setTouchable(Touchable.disabled);}}
				if (this.extraButton != null){this.extraButton.toFront(); this.extraButton.setTouchable(Touchable.enabled);}
				// landscape is always false here, because applyLayout only calls this method when
				// width is at most height, so the pad group is shown and lifted above the blocker
				// whenever it exists.
				if ((this.joystickGroup != null) && !this.landscape)
				{
					this.joystickGroup.setVisible(true);
					this.joystickGroup.toFront();
					this.joystickGroup.setTouchable(Touchable.childrenOnly);
				}
			}
			if (this.bottomRightButton != null) this.bottomRightButton.setTouchable(Touchable.disabled);
			if (this.bottomLeftButton != null) this.bottomLeftButton.setTouchable(Touchable.disabled);
			if (this.bottomCenterButton != null) this.bottomCenterButton.setTouchable(Touchable.disabled);
		}
		else
		{
			if (this.tileBlocker != null) this.tileBlocker.setVisible(false);
			if (this.bottomRightButton != null) this.bottomRightButton.setTouchable(Touchable.enabled);
			if (this.bottomLeftButton != null) this.bottomLeftButton.setTouchable(Touchable.enabled);
			if (this.bottomCenterButton != null) this.bottomCenterButton.setTouchable(Touchable.enabled);
			if (this.extraButton != null) this.extraButton.setTouchable(Touchable.enabled);
			// With no block, the skill stacks take touches again through their children.
			if (this.skillStacks != null)
			{
				for (Stack s : this.skillStacks)
				{
					if (s != null) s.setTouchable(Touchable.childrenOnly);
				}
			}
		}
		if (this.isMinimapShown() && (this.minimapGroup != null)) this.minimapGroup.toFront();
		if (this.overlayGroup != null) this.overlayGroup.toFront();
	}
	@Override
	public void resize(int width, int height){this.applyLayout(width,height);}
	@Override
	public void updateGold(long number)
	{
		// Routes through setGold, so a gold update also triggers a full relayout.
		this.setGold(number);
	}
	@Override
	public void updateSilver(long number)
	{
		// Routes through setSilver, so a silver update also triggers a full relayout.
		this.setSilver(number);
	}
}
