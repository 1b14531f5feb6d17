/*
 * Lists the phases of music playback, including a crossfade between tracks.
 */
package app.ui;

public enum MusicState {
    IDLE, FADING_IN, PLAYING, FADING_OUT, CROSSFADE
}
