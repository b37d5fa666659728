/*
 * Adapter for rows that list files on a USB device, inflated from usb_file_list_row with the usb_
 * ids, each showing a name and either a preview bitmap or an icon. It keeps one ClickListener
 * whose interface carries both taps and long presses, so every long press reaches the listener
 * without an extra type check. The item list is supplied only through setFileItems and is read by
 * every bind and count, so it must be set before the adapter goes onto a RecyclerView.
 */
package toto.com.totofilemanager.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import toto.com.totofilemanager.R;
import toto.com.totofilemanager.model.FileItem;
import toto.com.totofilemanager.util.Util;

public class FileUSBListRecyclerViewAdapter extends RecyclerView.Adapter<FileUSBListRecyclerViewAdapter.ViewHolder> {

    private List<FileItem> fileItems;
    private ClickListener listener;
    private int position;

    private Context context;

    public FileUSBListRecyclerViewAdapter(Context context) {
        this.context = context;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.usb_file_list_row, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {
        // Image detection here goes by the name string, as these items carry a UsbFile rather than
        // a java.io.File; a preview appears only once a bitmap has been set on the item.
        FileItem fileItem = fileItems.get(pos);
        holder.nameTextView.setText(fileItem.getName());
        this.position = pos;

        // to preview images
        if (Util.isImage(fileItem.getName()) && fileItem.getPreviewImage() !=null ) {
            holder.previewImageView.setImageBitmap(fileItem.getPreviewImage());
            holder.iconImageView.setVisibility(View.GONE);
            holder.previewImageView.setVisibility(View.VISIBLE);
        }else {
            // Each branch sets both visibilities because a recycled row keeps whatever the
            // previous item left.
            holder.iconImageView.setImageDrawable(fileItem.getIcon());
            holder.iconImageView.setVisibility(View.VISIBLE);
            holder.previewImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return fileItems.size();
    }

    public List<FileItem> getFileItems() {
        return fileItems;
    }

    public void setFileItems(List<FileItem> fileItems) {
        this.fileItems = fileItems;
    }


    public ClickListener getListener() {
        return listener;
    }

    /**
     * One listener only; a later call replaces the earlier one, and null turns off both taps and
     * long presses.
     */
    public void setListener(ClickListener listener) {
        this.listener =listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView iconImageView;
        public ImageView previewImageView;
        public TextView nameTextView;
        public TextView descriptionTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.iconImageView = (ImageView) itemView.findViewById(R.id.usb_file_icon);
            this.previewImageView = (ImageView) itemView.findViewById(R.id.usb_file_image);
            this.nameTextView = (TextView) itemView.findViewById(R.id.usb_file_name);
            this.descriptionTextView = (TextView) itemView.findViewById(R.id.usb_file_description);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The layout position is the index the listener uses into the list it gave the
                // adapter.
                listener.itemClicked(v, getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                listener.itemLongClicked(v, getLayoutPosition());
            }

            // Consuming the long press keeps onClick from firing for the same touch.
            return true;
        }
    }

    public interface ClickListener {
        public void itemClicked(View v, int position);
        public void itemLongClicked(View v, int position);
    }


}
