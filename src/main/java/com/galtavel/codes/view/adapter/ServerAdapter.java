/*
 * Fills a RecyclerView with one Button per Video, labelled with the video's title or a numbered
 * "Server N" fallback, and reports button taps to a listener. RecyclerView calls
 * onCreateViewHolder to inflate the row layout, and OriginalViewHolder looks up the Button in it.
 * onBindViewHolder then sets that Button's label and click handler for the row's position. The
 * listener is read only when a tap happens, so setOnItemClickListener may be called before or
 * after rows are bound.
 */
package com.galtavel.codes.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtavel.codes.R;
import com.galtavel.codes.model.Video;

import java.util.List;

public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.OriginalViewHolder> {
    /**
     * Null means taps are ignored; a listener set after binding still receives taps because the
     * click handler reads this field when clicked.
     */
    private OnItemClickListener mOnItemClickListener;
    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, Video obj, int position, OriginalViewHolder holder);
    }

    private List<Video> videos;
    private Context ctx;
    private String type;
    private OriginalViewHolder viewHolder;
    public ServerAdapter(Context context, List<Video> videos, String type) {
        this.videos = videos;
        this.ctx = context;
        this.type = type;
    }

    @NonNull
    @Override
    public ServerAdapter.OriginalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_server_tv_item, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final OriginalViewHolder holder,  int position) {
            // The list is never null here, because getItemCount reports zero rows for a null list,
            // so no row is bound.
            Video obj = videos.get(position);
            
            String labelText = obj.getTitle();
            // A null or empty title falls back to a one-based number: position 4 gives "Server 5",
            // and positions 0 to 2 give the same text the default case would.
            if (labelText == null || labelText.isEmpty()) {
                switch (position) {
                    case 0:
                        labelText = "Server 1";
                        break;
                    case 1:
                        labelText = "Server 2";
                        break;
                    case 2:
                        labelText = "Server 3";
                        break;
                    default:
                        labelText = "Server " + (position + 1);
                        break;
                }
            }
            holder.serverNameTv.setText(labelText);
            
            // Set the click listener
            holder.serverNameTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        try {
                            // The position is re-read at click time because rows may have moved
                            // since binding, and the captured position could select the wrong
                            // video; NO_POSITION sends the tap through with the video and position
                            // the row was bound to.
                            int adapterPosition = holder.getAdapterPosition();
                            if (adapterPosition != RecyclerView.NO_POSITION) {
                                Video selectedVideo = videos.get(adapterPosition);
                                mOnItemClickListener.onItemClick(v, selectedVideo, adapterPosition, holder);
                            } else {
                                // Fallback to the server this row was bound to and its original position
                                mOnItemClickListener.onItemClick(v, obj, position, holder);
                            }
                        } catch (Exception e) {
                            // Failures in the lookup or in the listener are caught here, printed,
                            // and shown as a short toast using the constructor's context.
                            e.printStackTrace();
                            Toast.makeText(ctx, "Error selecting server", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
    }



    @Override
    public int getItemCount() {
        return videos!= null? videos.size() :0;
    }

    /**
     * Static, so a holder keeps no reference to the adapter; it holds only the row's Button.
     */
    public static class OriginalViewHolder extends RecyclerView.ViewHolder{
        public Button serverNameTv;
        public OriginalViewHolder(@NonNull View itemView) {
            super(itemView);
            // The layout's s_name_tv view must be a Button, or this assignment throws.
            serverNameTv = itemView.findViewById(R.id.s_name_tv);
        }
    }


}
