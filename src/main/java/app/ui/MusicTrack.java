package app.ui;

/** One music.xml entry: the file (no extension), its volume range, fade-in and looping. */
final class MusicTrack {
    final int id;
    final String file;
    final VolumeRange volume;
    final float fadeIn;
    final boolean looping;

    MusicTrack(int id, String file, VolumeRange volume, float fadeIn, boolean looping) {
        this.id = id;
        this.file = file;
        this.volume = volume;
        this.fadeIn = fadeIn;
        this.looping = looping;
    }
}
