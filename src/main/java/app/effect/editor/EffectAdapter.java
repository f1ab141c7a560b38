package app.effect.editor;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.collage.halloween.photo.editor.R;

/**
 * A list of effect thumbnails with one selected. A tap selects the item, tells the value listener
 * and then the click listener; while pro is locked an item past proStart is not selected and only
 * reaches the click listener, which asks for pro.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.ViewHolder> {

    public interface AdapterItemClickListener {
        void onItemClick(int position);
    }

    public interface AdapterValueListener {
        void onValueChanged(int position);
    }

    public int[] icons;
    public AdapterItemClickListener clickListener;
    public AdapterValueListener valueListener;
    public int colorRes, selectedColorRes;
    /**
     * How long a new thumbnail takes to fade in, in milliseconds.
     */
    public int animDuration;
    public int thumbSize;
    public int selected;
    /**
     * The last free item: the last quarter of the list is pro.
     */
    public int proStart;

    public EffectAdapter(int[] icons, AdapterItemClickListener clickListener, int colorRes,
                         int selectedColorRes, int animDuration, int thumbSize) {
        this.icons = icons;
        this.clickListener = clickListener;
        this.colorRes = colorRes;
        this.selectedColorRes = selectedColorRes;
        this.animDuration = animDuration;
        this.thumbSize = thumbSize;
        proStart = icons.length - 1 - icons.length / 4;
    }

    public void setValueListener(AdapterValueListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return selected;
    }

    @Override
    public int getItemCount() {
        return icons.length;
    }

    public void onItemTapped(int position) {
        if (EffectConfig.proUnlocked || position <= proStart) {
            setSelected(position);
            if (valueListener != null)
                valueListener.onValueChanged(position);
        }
        clickListener.onItemClick(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.effect_list_item, parent, false);
        view.getLayoutParams().width = thumbSize;
        view.getLayoutParams().height = thumbSize;
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(animDuration);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.image.setImageResource(icons[position]);
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                position == selected ? selectedColorRes : colorRes));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemTapped(position);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.effect_item_image);
        }
    }
}
