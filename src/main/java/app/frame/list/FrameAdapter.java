/*
 * Shows frame thumbnails in a RecyclerView and keeps one row highlighted. A tap maps the tapped
 * view to an adapter position through the RecyclerView captured on attach, moves the highlight
 * with selectPosition, and reports the index to an OnFrameSelectedListener.
 */
package app.frame.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.collage.halloween.photo.editor.R;

import java.util.ArrayList;

public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameViewHolder> {
    /**
     * Starts at 0, so the first row is highlighted before any tap.
     */
    public int selectedPosition = 0;
    public ArrayList<FrameData> frames;
    public RecyclerView recyclerView;
    public OnFrameSelectedListener listener;

    public FrameAdapter(ArrayList<FrameData> frames) {
        this.frames = frames;
    }

    @Override
    public int getItemCount() {
        return frames.size();
    }

    /**
     * Rebinds the old row and the new row so both redraw with the right highlight; choosing the
     * current row just rebinds it twice. The listener is called every time, so it must be set
     * first. Taps pass false for isManual.
     */
    public void selectPosition(int position, boolean isManual) {
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
        listener.onFrameSelected(selectedPosition, isManual);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setOnFrameSelectedListener(OnFrameSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(FrameViewHolder holder, int position) {
        holder.thumbnail.setImageResource(frames.get(position).thumbResId);
        // Set on every bind, true or false, because a recycled row view keeps the state of the row
        // it showed before.
        holder.itemView.setSelected(selectedPosition == position);
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.frame_recycler_view_item, parent, false);
        return new FrameViewHolder(view);
    }

    public class FrameViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;

        public FrameViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.frame_recycle_image_view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the view at tap time, not captured at bind time,
                    // so it stays correct after rows shift.
                    selectPosition(recyclerView.getChildAdapterPosition(v), false);
                }
            });
        }
    }

    public interface OnFrameSelectedListener {
        void onFrameSelected(int index, boolean isManual);
    }
}
