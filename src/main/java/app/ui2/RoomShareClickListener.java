/*
 * Click handler whose mode is set by which constructor overload is used. The (screen, room) form
 * copies the room code to the clipboard and shows a toast with the code. The (room, screen) form
 * sends a plain-text share intent through a chooser, with wording that differs for private rooms.
 * If starting the share throws, it copies the code instead and shows a toast that the invite was
 * copied.
 */
package app.ui2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public final class RoomShareClickListener implements View.OnClickListener {
    // 0 copies the room code, anything else shares an invite
    public final int variant;
    public final StudyRoom room;
    public final StudyRoomsScreen screen;

    public RoomShareClickListener(StudyRoomsScreen studyRoomsScreen, StudyRoom studyRoom) {
        this.variant = 0;
        this.screen = studyRoomsScreen;
        this.room = studyRoom;
    }

    @Override
    public final void onClick(View view) {
        StudyRoom studyRoom = this.room;
        StudyRoomsScreen studyRoomsScreen = this.screen;
        switch (this.variant) {
            case 0:
                String copiedCode = studyRoom.code;
                Context context = studyRoomsScreen.activity;
                // A null or non-clipboard service leaves clipboardManager null, so the copy is
                // skipped but the toast still shows.
                Object systemService = context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipboardManager clipboardManager = null;
                if (systemService instanceof ClipboardManager) {
                    clipboardManager = (ClipboardManager) systemService;
                }
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("Room Code", copiedCode));
                }
                ToastHelper.show(context, "Room code #" + copiedCode + " copied", 0);
                break;
            default:
                String inviteCode = this.room.code;
                boolean isPrivateRoom = this.room.isPrivate;
                Context shareContext = studyRoomsScreen.activity;
                try {
                    // The two messages differ only in the word private; both embed the room name
                    // and code.
                    String inviteMessage = isPrivateRoom
                            ? "Join my private study room '" + this.room.name + "' on StudyTimer!\nRoom Code: " + inviteCode + "\nDownload the app: https://app-download.example/"
                            : "Join my study room '" + this.room.name + "' on StudyTimer!\nRoom Code: " + inviteCode + "\nDownload the app: https://app-download.example/";
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, inviteMessage);
                    // startActivity throws if no app can handle the chooser intent, and the catch
                    // below handles that.
                    shareContext.startActivity(Intent.createChooser(intent, "Share Study Room"));
                    // Returning here skips the fallback, so a successful share shows no toast.
                    return;
                } catch (Exception unused) {
                    // Sharing failed: fall back to copying the code
                    Object clipboardService = shareContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipboardManager clipboard = null;
                    if (clipboardService instanceof ClipboardManager) {
                        clipboard = (ClipboardManager) clipboardService;
                    }
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("Room Code", inviteCode));
                    }
                    ToastHelper.show(shareContext, "Invite copied to clipboard", 0);
                    return;
                }
        }
    }

    /**
     * The swapped parameter order is what selects the share variant.
     */
    public RoomShareClickListener(StudyRoom studyRoom, StudyRoomsScreen studyRoomsScreen) {
        this.variant = 1;
        this.room = studyRoom;
        this.screen = studyRoomsScreen;
    }
}
