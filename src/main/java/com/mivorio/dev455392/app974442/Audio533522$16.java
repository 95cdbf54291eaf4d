package com.mivorio.dev455392.app974442;

final class Audio533522$16 implements Picker.Listener {
    final Audio533522 owner;
    final AudioItem item;

    Audio533522$16(Audio533522 audio533522, AudioItem audioItem) {
        this.owner = audio533522;
        this.item = audioItem;
    }

    @Override
    public final void onItemPicked(PlaylistItem pickedItem) {
        Audio533522.applyItem(this.owner, this.item, pickedItem);
    }

    @Override
    public final void onPickerResult(String selectedItemFileName, int reason) {
        // Only reasons -3 and -1 record the selected file name. Other reasons leave selectedPath
        // untouched.
        if (reason == -3 || reason == -1) {
            this.owner.selectedPath = selectedItemFileName;
        }
    }
}
