/*
 * Adapter that turns a list of FileItem objects into RecyclerView rows inflated from
 * file_list_row, each showing a name and either a preview bitmap or an icon. The list comes in
 * through the two-argument constructor or setFileItems and is read on every bind and count, so it
 * must be set before the adapter is attached. Each ViewHolder registers itself as the tap and
 * long-press handler of its row and reports the row's layout position to one shared listener.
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

public class FileListRecyclerViewAdapter extends RecyclerView.Adapter<FileListRecyclerViewAdapter.ViewHolder> {

    private List<FileItem> fileItems;
    private ClickListener listener;
    private int position;

    private Context context;

    public FileListRecyclerViewAdapter(Context context) {
        this.context = context;
    }

    public List<FileItem> getFileItems() {
        return fileItems;
    }

    public void setFileItems(List<FileItem> fileItems) {
        this.fileItems = fileItems;
    }

    public FileListRecyclerViewAdapter(List<FileItem> fileItems, Context context) {
        this.fileItems = fileItems;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.file_list_row, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {
        FileItem fileItem = fileItems.get(pos);
        holder.nameTextView.setText(fileItem.getName());
        this.position = pos;

        // A preview shows only when the item is an image and its bitmap has already been loaded;
        // until then the row shows the type icon. Both branches set the visibility of both image
        // views because a recycled row keeps whatever state the previous item left on it.
        if (Util.isImage(fileItem.getFile()) && fileItem.getPreviewImage() !=null ) {
            holder.previewImageView.setImageBitmap(fileItem.getPreviewImage());
            holder.iconImageView.setVisibility(View.GONE);
            holder.previewImageView.setVisibility(View.VISIBLE);
        }else {
            holder.iconImageView.setImageDrawable(fileItem.getIcon());
            holder.iconImageView.setVisibility(View.VISIBLE);
            holder.previewImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return fileItems.size();
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and with none set, taps
     * are ignored.
     */
    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        public ImageView iconImageView;
        public ImageView previewImageView;
        public TextView nameTextView;
        public TextView descriptionTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            this.iconImageView = (ImageView) itemView.findViewById(R.id.file_icon);
            this.previewImageView = (ImageView) itemView.findViewById(R.id.file_image);
            this.nameTextView = (TextView) itemView.findViewById(R.id.file_name);
            this.descriptionTextView = (TextView) itemView.findViewById(R.id.file_description);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getLayoutPosition is the row's place in the current layout, which the listener
                // uses as an index into the list it gave the adapter.
                listener.itemClicked(v, getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Only a listener that also implements LongClickListener gets long clicks.
            if (listener instanceof LongClickListener) {
                ((LongClickListener) listener).itemLongClicked(v, getLayoutPosition());
            }

            // Returning true consumes the long press, so the same touch does not also fire
            // onClick.
            return true;
        }


    }

    public interface LongClickListener {
        public void itemLongClicked(View v, int position);
    }
    public interface ClickListener {
        public void itemClicked(View v, int position);
    }
}
