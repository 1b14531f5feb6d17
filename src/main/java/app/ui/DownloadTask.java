package app.ui;

/** One pack the login server is asked for, queued from the pack manifest. */
class DownloadTask {
    final AssetGroup type;
    final int packNumber;
    final int buttonHeight;
    final int packageButton;
    final String format;
    final int size;

    DownloadTask(AssetGroup type, int packNumber, int buttonHeight, int packageButton, String format, int size) {
        this.type = type;
        this.packNumber = packNumber;
        this.buttonHeight = buttonHeight;
        this.packageButton = packageButton;
        this.format = format;
        this.size = size;
    }
}
