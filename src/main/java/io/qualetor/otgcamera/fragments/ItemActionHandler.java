/*
 * Carries out the per-row delete, rename and restore actions of the recording list for the owning
 * RecordingListFragment, using its folder lists, file helpers and dialog field directly. Each
 * action changes the recording's file pair through the owner's renameItem or deleteItem. Only when
 * that succeeds does it update both the folder's full metadata list and the adapter, which shows
 * the folder's filtered list. Every dialog it opens is stored in owner.mCurrentOnScreenDialog, and
 * the dialog's dismiss listener clears that field, so the fragment can cancel whatever dialog is
 * open when it goes out of view.
 */
package io.qualetor.otgcamera.fragments;

import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.util.Collections;

/**
 * Holds no state besides the owner. One instance is shared by all three folder adapters, so each
 * method branches on adapter.getFolder() to learn where the item lives.
 */
class ItemActionHandler implements RecordingListFragment.ItemAction
{
    final RecordingListFragment owner;

    ItemActionHandler(RecordingListFragment parent)
    {
        owner = parent;
    }

    /**
     * Archived recordings are ignored here. In the trash, a confirmed delete removes the files for
     * good. Elsewhere, it moves both files to the trash folder under the same name. The
     * confirmation text differs between these two cases.
     */
    @Override
    public void onDeleteItem(
            final RecordingListFragment.VideoMetadataAdapter adapter,
            final VideoMetadata metadata)
    {
        if (adapter.getFolder() == RecordingListFragment.Folder.archive) {
            return;
        }

        final ItemActionHandler handler = this;
        owner.mCurrentOnScreenDialog = new AlertDialog.Builder(owner.getActivity())
                .setTitle(R.string.recording_list_delete_confirmation_title)
                .setMessage(owner.getString(
                        adapter.getFolder() == RecordingListFragment.Folder.deleted ? R.string.recording_list_permanently_delete_confirmation : R.string.recording_list_delete_confirmation,
                        metadata.mName))
                .setPositiveButton(R.string.general_yes, (dialog, which) -> {
                    dialog.dismiss();

                    if (adapter.getFolder() == RecordingListFragment.Folder.deleted) {
                        // Actual deletion.
                        if (handler.owner.deleteItem(
                                metadata.mName, handler.owner.getBaseDirectory(RecordingListFragment.Folder.deleted))) {
                            // The item is dropped from the folder's full list as well as from the
                            // adapter. The adapter only wraps filteredMetadata, so removing it
                            // from one list alone would either leave the row visible or bring it
                            // back on the next filterRecordings call.
                            handler.owner.mDeletedFolder.metadata.remove(metadata);
                            adapter.remove(metadata);
                        }
                    } else {
                        // Move the file to the trash folder. If that fails (e.g. a file with the
                        // same name is already there), offer the user to delete it permanently.
                        if (handler.owner.renameItem(metadata.mName, metadata.mName,
                                handler.owner.getBaseDirectory(RecordingListFragment.Folder.normal),
                                handler.owner.getBaseDirectory(RecordingListFragment.Folder.deleted))) {
                            handler.owner.mNormalFolder.metadata.remove(metadata);
                            adapter.remove(metadata);
                            // The trash list is kept newest-first, matching what a disk read would
                            // produce. It is not on screen now and is filtered into view when the
                            // trash page is opened.
                            handler.owner.mDeletedFolder.metadata.add(metadata);
                            Collections.sort(handler.owner.mDeletedFolder.metadata, handler.owner.mSortMostRecentFirst);
                            // The trash now holds at least one item, so the bottom-bar trash
                            // shortcut is shown; goToPage hides it when the trash is empty.
                            handler.owner.mBottomBarTrashLayout.setVisibility(View.VISIBLE);
                        } else {
                            // renameItem returns false when a same-named file already sits in the
                            // trash. This second dialog offers to delete the normal-folder copy
                            // instead, with the same two-list removal on success.
                            handler.owner.mCurrentOnScreenDialog = new AlertDialog.Builder(handler.owner.getActivity())
                                    .setTitle(R.string.recording_list_delete_confirmation_title)
                                    .setMessage(handler.owner.getString(R.string.recording_list_permanently_delete_because_of_name_conflict, metadata.mName))
                                    .setPositiveButton(R.string.general_yes, (conflictDialog, conflictWhich) -> {
                                        if (handler.owner.deleteItem(
                                                metadata.mName, handler.owner.getBaseDirectory(RecordingListFragment.Folder.normal))) {
                                            handler.owner.mNormalFolder.metadata.remove(metadata);
                                            adapter.remove(metadata);
                                        }
                                    })
                                    .setNegativeButton(R.string.general_no, (conflictDialog, conflictWhich) -> dialog.cancel())
                                    .setOnDismissListener(dialogInterface -> handler.owner.mCurrentOnScreenDialog = null)
                                    .show();
                        }
                    }
                })
                .setNegativeButton(R.string.general_no, (dialog, which) -> dialog.cancel())
                .setOnDismissListener(dialogInterface -> handler.owner.mCurrentOnScreenDialog = null)
                .show();
    }

    @Override
    public void onRenameItem(
            final RecordingListFragment.VideoMetadataAdapter adapter,
            final VideoMetadata metadata)
    {
        final EditText edittext = new EditText(owner.getContext());
        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        edittext.setText(metadata.mName);

        // The EditText is wrapped in a FrameLayout so that FrameLayout.LayoutParams margins, taken
        // from a dimension resource, pad it inside the dialog. The params set after addView
        // replace the defaults addView assigned.
        final int dialogBoxPadding = owner.getResources().getDimensionPixelSize(R.dimen.dialog_box_input_padding);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        params.setMargins(dialogBoxPadding, dialogBoxPadding, dialogBoxPadding, dialogBoxPadding);
        FrameLayout container = new FrameLayout(owner.getContext());
        container.addView(edittext);
        edittext.setLayoutParams(params);

        final ItemActionHandler handler = this;
        owner.mCurrentOnScreenDialog = new AlertDialog.Builder(owner.getActivity())
                .setTitle(R.string.recording_list_rename_title)
                .setView(container)
                .setPositiveButton(R.string.general_ok, (dialog, which) -> {
                    dialog.dismiss();

                    final String baseDirectory = handler.owner.getBaseDirectory(adapter.getFolder());
                    final String newName = edittext.getText().toString();
                    boolean renamed = false;
                    int errorMessage = R.string.recording_list_error_renaming;

                    // The name rules renameItem applies are checked first, so an invalid name such
                    // as ".hidden" or "a/b" gets the generic rename error. A false from renameItem
                    // for a valid name, such as "clip2" when clip2.mp4 exists, is shown as the
                    // name-exists message.
                    if ((newName.isEmpty() || newName.contains("/") || newName.startsWith("."))) {
                        errorMessage = R.string.recording_list_error_renaming;
                    } else if (handler.owner.renameItem(metadata.mName, newName, baseDirectory, baseDirectory)) {
                        renamed = true;
                    } else {
                        errorMessage = R.string.recording_list_error_video_exisist;
                    }
                    if (renamed) {
                        // File renamed successfully, show user what he wanted.
                        metadata.mName = newName;
                        handler.owner.filterRecordings();
                    } else {
                        // File couldn't be renamed.
                        handler.owner.mCurrentOnScreenDialog = new AlertDialog.Builder(handler.owner.getActivity())
                                .setTitle(R.string.recording_list_rename_title)
                                .setMessage(errorMessage)
                                .setNegativeButton(R.string.general_ok, (errorDialog, errorWhich) -> dialog.cancel())
                                .setOnDismissListener(dialogInterface -> handler.owner.mCurrentOnScreenDialog = null)
                                .show();
                    }
                })
                .setNegativeButton(R.string.general_cancel, (dialog, which) -> dialog.cancel())
                .setOnDismissListener(dialogInterface -> handler.owner.mCurrentOnScreenDialog = null)
                .show();
    }

    @Override
    public void onUndeleteItem(
            final RecordingListFragment.VideoMetadataAdapter adapter,
            final VideoMetadata metadata)
    {
        if (adapter.getFolder() != RecordingListFragment.Folder.deleted) {
            return;
        }
        final ItemActionHandler handler = this;
        if (owner.renameItem(metadata.mName, metadata.mName,
                owner.getBaseDirectory(RecordingListFragment.Folder.deleted),
                owner.getBaseDirectory(RecordingListFragment.Folder.normal))) {
            // The normal list is hidden while the trash is shown. After this sorted insert,
            // goToPage re-filters it from mNormalFolder.metadata when the user returns to it.
            owner.mDeletedFolder.metadata.remove(metadata);
            adapter.remove(metadata);
            owner.mNormalFolder.metadata.add(metadata);
            Collections.sort(owner.mNormalFolder.metadata, owner.mSortMostRecentFirst);
        } else {
            // File couldn't be restored.
            owner.mCurrentOnScreenDialog = new AlertDialog.Builder(owner.getActivity())
                    .setTitle(R.string.recording_list_restore_title)
                    .setMessage(R.string.recording_list_restore_error)
                    .setPositiveButton(R.string.general_ok, (dialog, which) -> dialog.cancel())
                    .setOnDismissListener(dialogInterface -> handler.owner.mCurrentOnScreenDialog = null)
                    .show();
        }
    }
}
