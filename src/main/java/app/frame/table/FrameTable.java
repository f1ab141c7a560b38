/*
 * Builds a fixed table of 31 FrameData entries once, when the class is first used. Each entry
 * pairs a frame image with its mask, two offset values and the thumbnail shown for it.
 */
package app.frame.table;

import app.frame.list.FrameData;

import com.collage.halloween.photo.editor.R;

public class FrameTable {
    /**
     * The length is fixed at 31. A new frame needs this number raised, or its assignment throws
     * ArrayIndexOutOfBoundsException during class initialization, and a slot left unassigned stays
     * null. final fixes only the array reference, not its elements.
     */
    public static final FrameData[] frames = new FrameData[31];

    static {
        // Entry 0 repeats entry 1's offsets (87, 194), mask and frame, and differs only in its
        // thumbnail, no_pattern_frame. From index 1 on, each index n uses the mask and frame
        // numbered n; for example, frames[7] takes mask_07 and frame_07.
        frames[0] = new FrameData(87, 194, R.drawable.frame_halloween_photo_editor_mask_01, R.drawable.frame_halloween_photo_editor_01, R.drawable.no_pattern_frame);
        // From this entry on, the thumbnail is the frame drawable itself, so the last two
        // arguments of each row are the same.
        frames[1] = new FrameData(87, 194, R.drawable.frame_halloween_photo_editor_mask_01, R.drawable.frame_halloween_photo_editor_01, R.drawable.frame_halloween_photo_editor_01);
        // The arguments run x offset, y offset, mask, frame, thumbnail; the offsets are written as
        // int literals and widened to float.
        frames[2] = new FrameData(234, 39, R.drawable.frame_halloween_photo_editor_mask_02, R.drawable.frame_halloween_photo_editor_02, R.drawable.frame_halloween_photo_editor_02);
        frames[3] = new FrameData(188, 40, R.drawable.frame_halloween_photo_editor_mask_03, R.drawable.frame_halloween_photo_editor_03, R.drawable.frame_halloween_photo_editor_03);
        frames[4] = new FrameData(7, 83, R.drawable.frame_halloween_photo_editor_mask_04, R.drawable.frame_halloween_photo_editor_04, R.drawable.frame_halloween_photo_editor_04);
        frames[5] = new FrameData(26, 11, R.drawable.frame_halloween_photo_editor_mask_05, R.drawable.frame_halloween_photo_editor_05, R.drawable.frame_halloween_photo_editor_05);
        frames[6] = new FrameData(323, 51, R.drawable.frame_halloween_photo_editor_mask_06, R.drawable.frame_halloween_photo_editor_06, R.drawable.frame_halloween_photo_editor_06);
        frames[7] = new FrameData(56, 71, R.drawable.frame_halloween_photo_editor_mask_07, R.drawable.frame_halloween_photo_editor_07, R.drawable.frame_halloween_photo_editor_07);
        frames[8] = new FrameData(82, 14, R.drawable.frame_halloween_photo_editor_mask_08, R.drawable.frame_halloween_photo_editor_08, R.drawable.frame_halloween_photo_editor_08);
        frames[9] = new FrameData(32, 21, R.drawable.frame_halloween_photo_editor_mask_09, R.drawable.frame_halloween_photo_editor_09, R.drawable.frame_halloween_photo_editor_09);
        frames[10] = new FrameData(58, 85, R.drawable.frame_halloween_photo_editor_mask_10, R.drawable.frame_halloween_photo_editor_10, R.drawable.frame_halloween_photo_editor_10);
        frames[11] = new FrameData(122, 5, R.drawable.frame_halloween_photo_editor_mask_11, R.drawable.frame_halloween_photo_editor_11, R.drawable.frame_halloween_photo_editor_11);
        frames[12] = new FrameData(137, 32, R.drawable.frame_halloween_photo_editor_mask_12, R.drawable.frame_halloween_photo_editor_12, R.drawable.frame_halloween_photo_editor_12);
        frames[13] = new FrameData(147, 17, R.drawable.frame_halloween_photo_editor_mask_13, R.drawable.frame_halloween_photo_editor_13, R.drawable.frame_halloween_photo_editor_13);
        frames[14] = new FrameData(29, 28, R.drawable.frame_halloween_photo_editor_mask_14, R.drawable.frame_halloween_photo_editor_14, R.drawable.frame_halloween_photo_editor_14);
        frames[15] = new FrameData(20, 9, R.drawable.frame_halloween_photo_editor_mask_15, R.drawable.frame_halloween_photo_editor_15, R.drawable.frame_halloween_photo_editor_15);
        frames[16] = new FrameData(16, 23, R.drawable.frame_halloween_photo_editor_mask_16, R.drawable.frame_halloween_photo_editor_16, R.drawable.frame_halloween_photo_editor_16);
        frames[17] = new FrameData(13, 5, R.drawable.frame_halloween_photo_editor_mask_17, R.drawable.frame_halloween_photo_editor_17, R.drawable.frame_halloween_photo_editor_17);
        frames[18] = new FrameData(75, 33, R.drawable.frame_halloween_photo_editor_mask_18, R.drawable.frame_halloween_photo_editor_18, R.drawable.frame_halloween_photo_editor_18);
        frames[19] = new FrameData(31, 27, R.drawable.frame_halloween_photo_editor_mask_19, R.drawable.frame_halloween_photo_editor_19, R.drawable.frame_halloween_photo_editor_19);
        frames[20] = new FrameData(78, 13, R.drawable.frame_halloween_photo_editor_mask_20, R.drawable.frame_halloween_photo_editor_20, R.drawable.frame_halloween_photo_editor_20);
        // The offsets follow no pattern from row to row, so each pair must stay with its own mask
        // and frame when rows are reordered or added.
        frames[21] = new FrameData(1, 1, R.drawable.frame_halloween_photo_editor_mask_21, R.drawable.frame_halloween_photo_editor_21, R.drawable.frame_halloween_photo_editor_21);
        frames[22] = new FrameData(295, 155, R.drawable.frame_halloween_photo_editor_mask_22, R.drawable.frame_halloween_photo_editor_22, R.drawable.frame_halloween_photo_editor_22);
        frames[23] = new FrameData(41, 33, R.drawable.frame_halloween_photo_editor_mask_23, R.drawable.frame_halloween_photo_editor_23, R.drawable.frame_halloween_photo_editor_23);
        frames[24] = new FrameData(35, 9, R.drawable.frame_halloween_photo_editor_mask_24, R.drawable.frame_halloween_photo_editor_24, R.drawable.frame_halloween_photo_editor_24);
        frames[25] = new FrameData(192, 116, R.drawable.frame_halloween_photo_editor_mask_25, R.drawable.frame_halloween_photo_editor_25, R.drawable.frame_halloween_photo_editor_25);
        frames[26] = new FrameData(64, 30, R.drawable.frame_halloween_photo_editor_mask_26, R.drawable.frame_halloween_photo_editor_26, R.drawable.frame_halloween_photo_editor_26);
        // (0, 0) is stored here like any other pair, and nothing in this table treats it as unset.
        frames[27] = new FrameData(0, 0, R.drawable.frame_halloween_photo_editor_mask_27, R.drawable.frame_halloween_photo_editor_27, R.drawable.frame_halloween_photo_editor_27);
        frames[28] = new FrameData(40, 52, R.drawable.frame_halloween_photo_editor_mask_28, R.drawable.frame_halloween_photo_editor_28, R.drawable.frame_halloween_photo_editor_28);
        frames[29] = new FrameData(36, 75, R.drawable.frame_halloween_photo_editor_mask_29, R.drawable.frame_halloween_photo_editor_29, R.drawable.frame_halloween_photo_editor_29);
        // Index 30 is the last slot; every index from 0 to 30 is assigned, so no entry is left
        // null.
        frames[30] = new FrameData(68, 72, R.drawable.frame_halloween_photo_editor_mask_30, R.drawable.frame_halloween_photo_editor_30, R.drawable.frame_halloween_photo_editor_30);
    }
}
