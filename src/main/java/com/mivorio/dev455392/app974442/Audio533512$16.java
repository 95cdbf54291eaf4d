package com.mivorio.dev455392.app974442;

final class Audio533512$16 implements Picker.Listener {
    final Audio533512 owner;
    final AudioItem item;

    Audio533512$16(Audio533512 audio533512, AudioItem audioItem) {
        this.owner = audio533512;
        this.item = audioItem;
    }

    @Override
    public final void onItemPicked(PlaylistItem pickedItem) {
        Audio533512.applyItem(this.owner, this.item, pickedItem);
    }

    /**
     * Reasons -3 and -1 store the chosen file name. Any other reason leaves selectedPath as it
     * was.
     */
    @Override
    public final void onPickerResult(String selectedItemFileName, int reason) {
        if (reason == -3 || reason == -1) {
            this.owner.selectedPath = selectedItemFileName;
        }
    }
}
