/*
 * Exercises creatures, their animations, effects and music through GameClient and GameScreen, with
 * GameWorldTest playing the server. The world tests send op 127 to add or update a creature, 122
 * to step it and 125 to remove it. They then check positions and read private UnitActor fields by
 * reflection. Two tests build MobLoader and EffectLoader from inline pack XML to check frame
 * timing, reverse play and scale picking. The last test swaps Gdx.audio for a proxy so it can
 * watch the music volume.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Creatures and music in the world, through GameClient and GameScreen; the test plays the game
 * server as GameWorldTest does. The view is 15 x 11 around (100, 50), so cell (95, 47) is index 32.
 */
class CreaturesTest {
    final GameWorldTest world = new GameWorldTest();

    @AfterEach
    void close() throws Exception {
        world.close();
    }

    /** 127: creature 1 at index 32, kind 4, "Rat", facing 2, no overlay, mob 513, level 3, health (percent). */
    void rat(int health) throws Exception {
        // The mob id goes low byte first, so the bytes 1, 2 give 1 + 2 × 256 = 513.
        world.send(127, 1, 32, 4, 3, 'R', 'a', 't', 2, 0, 1, 2, 3, 0, health);
    }

    @Test
    void aCreatureAppearsStepsAndLeaves() throws Exception {
        GameScreen screen = world.enterAt100x50();
        rat(100);
        GameWorldTest.await(() -> screen.creatures.containsKey(1));
        // Index 32 is row 2, column 2 of a 15-wide view (32 = 2 × 15 + 2). The view's corner is
        // (100 − 7, 50 − 5) = (93, 45), so the cell is (95, 47) on plane 7.
        assertEquals(new CellPos(95, 47, 7), GameWorldTest.onRenderThread(() -> screen.creatures.get(1).getPosition()));
        // 122: a step right, walked out as the creature is drawn.
        Assets.mobLoader = new MobLoader(null, "", 64);
        world.send(122, 1);
        // Each poll draws the creature with a delta of 1 second, which advances the step until its
        // position reaches the next column.
        GameWorldTest.await(() -> {
            screen.creatures.get(1).drawSprite(screen.batch, screen.camera, world.game.settings, 1f);
            return screen.creatures.get(1).getPosition().equals(new CellPos(96, 47, 7));
        });
        // At rest again, its clock runs at the idle clip's own speed, not the step's.
        Field time = UnitActor.class.getDeclaredField("stateTime");
        // stateTime is private, so reflection reads it. An exact 0.5 after one 0.5-second draw at
        // rest shows the clock starting again from zero.
        time.setAccessible(true);
        assertEquals(0.5f, GameWorldTest.onRenderThread(() -> {
            screen.creatures.get(1).drawSprite(screen.batch, screen.camera, world.game.settings, 0.5f);
            return time.getFloat(screen.creatures.get(1));
        }), 1e-6f);
        world.send(125, 1);
        GameWorldTest.await(() -> !screen.creatures.containsKey(1));
    }

    @Test
    void anUpdateReachesTheHealthBar() throws Exception {
        GameScreen screen = world.enterAt100x50();
        rat(100);
        // A second 127 for the same id updates the existing creature instead of adding one, and
        // its health of 40 percent becomes an hpRatio of 0.4.
        rat(40);
        Field hp = UnitActor.class.getDeclaredField("hpRatio");
        hp.setAccessible(true);
        // hp is read inside the await, because the update lands on the client's own schedule.
        GameWorldTest.await(() -> screen.creatures.containsKey(1) && hp.getFloat(screen.creatures.get(1)) == 0.4f);
        // A health bar asked for after a timer bar takes its place.
        assertFalse(GameWorldTest.onRenderThread(() -> {
            UnitActor a = screen.creatures.get(1);
            a.setTimerBar(0.4f, 0.5f, 30);
            a.setHpRatio(0.4f);
            return a.fillTimerBounds(world.game.settings, new Vector2(), new int[1]);
        }));
    }

    @Test
    void creatureFramesKeepTheirDurationsAndOrder() throws Exception {
        // Clip 1: 250 ms, then the 150 ms default; clip 2 (s="1") plays its frames backwards.
        MobLoader loader = new MobLoader(GameWorldTest.packManager(), GameWorldTest.packs("<pack><images><texture file=\"c.png\">"
                + "<t id=\"1\" s=\"4,4\" p=\"0,0\"/><t id=\"2\" s=\"4,4\" p=\"4,0\"/></texture></images><creatures packid=\"2\"><x si=\"1\">"
                + "<a id=\"1\"><f id=\"1\" p=\"250\"/><f id=\"2\"/></a><a id=\"2\" s=\"1\"><f id=\"1\"/><f id=\"2\"/></a></x></creatures></pack>", "c.png"), 64);
        loader.loadAll();
        AnimationSet rat = loader.getCreatureSet(513);
        // Clip 1 lasts 250 ms plus the default 150 ms, 0.4 s. Clip 2 plays backwards: at 0 s it
        // shows tile 2 at x 4, and at 0.2 s, past the first 150 ms frame, it shows tile 1 at x 0.
        assertEquals(0.4f, rat.clips.get(1).getDuration(), 1e-6f);
        assertEquals(4, rat.getFrame(2, 0f).getRegionX());
        assertEquals(0, rat.getFrame(2, 0.2f).getRegionX());
    }

    @Test
    void effectsAreCutFromTheScaleOfTheFileFound() throws Exception {
        // a.1.png exists only as a.4.png; b.png only as b.1.png.
        EffectLoader loader = new EffectLoader(GameWorldTest.packManager(), GameWorldTest.packs("<pack><images>"
                + "<texture file=\"a.1.png\"><t id=\"1\" s=\"2,2\" p=\"1,0\"/></texture><texture file=\"b.png\"><t id=\"2\" s=\"2,2\" p=\"0,0\"/></texture>"
                + "</images><effects packid=\"2\"><x si=\"1\"><a><f id=\"1\"/></a></x><x si=\"2\"><a><f id=\"2\"/></a></x></effects></pack>", "a.4.png", "b.1.png"));
        // Only a.4.png is given for a.1.png, so effect 1 is cut at scale 4: tile p 1,0 and s 2,2
        // become x 4 and width 8. b.png is found as b.1.png, so effect 2 still loads.
        loader.loadEffects();
        assertNotNull(loader.getEffect(2));
        TextureRegion frame = loader.getEffect(1).getFrame(0f);
        assertEquals(4, frame.getRegionX());
        assertEquals(8, frame.getRegionWidth());
    }

    @Test
    void musicFadesInToTheOptionsVolume() throws Exception {
        GameScreen screen = world.enterAt100x50();
        // A temporary pack holds music.xml with setting 2 at volume 80 and a 1-second fade-in,
        // plus an empty field.ogg for it to name.
        File pack = Files.createTempDirectory("pack5").toFile();
        Files.writeString(new File(pack, "music.xml").toPath(),
                "<music><setting id=\"2\"><sound file=\"field\" volume=\"80\" fadeInDuration=\"1\"/></setting></music>");
        Files.writeString(new File(pack, "field.ogg").toPath(), "");
        float[] volume = { -1f };
        // The proxy records every setVolume argument. It returns false or 0 for boolean and float
        // methods, because a proxy returning null for a primitive return type throws
        // NullPointerException.
        Music music = (Music) Proxy.newProxyInstance(Music.class.getClassLoader(), new Class<?>[] { Music.class }, (p, m, a) -> {
            if (m.getName().equals("setVolume")) volume[0] = (Float) a[0];
            return m.getReturnType() == boolean.class ? false : m.getReturnType() == float.class ? 0f : null;
        });
        // newMusic hands out the recording proxy, and every other Audio method returns null.
        Gdx.audio = (Audio) Proxy.newProxyInstance(Audio.class.getClassLoader(), new Class<?>[] { Audio.class },
                (p, m, a) -> m.getName().equals("newMusic") ? music : null);
        SoundManager.initialize(pack.getPath() + "/");
        SoundManager.setMusicVolume(0.5f);
        // 193: track 2 starts silent and the screen's frames fade it in to 0.8 of the volume.
        world.send(193, 2);
        // Waiting for a volume of 0 confirms the track started silent before any frame ran.
        GameWorldTest.await(() -> volume[0] == 0f);
        Assets.outfitLoader = new OutfitLoader(null, "", 64, 64);
        // Four frames of 0.3 s make 1.2 s, past the 1-second fade, so the volume settles at 0.8 ×
        // 0.5 = 0.4.
        for (int frame = 0; frame < 4; frame++) GameWorldTest.onRenderThread(() -> { screen.render(0.3f); return null; });
        assertEquals(0.4f, volume[0], 1e-6f);
    }
}
