package obnelor.yaacov.advancedshopping.Fragment.FragmentImageRecycler;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.util.List;

import obnelor.yaacov.advancedshopping.R;

/**
 * Grid cells of images loaded from URLs with Volley; tapping a loaded cell hands its bitmap to
 * the OnClick.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    /**
     * Pictures are decoded to fit in this many pixels, to keep them small.
     */
    private static final int MAX_SIZE = 300;

    private List<String> urls;
    private RequestQueue requestQueue;
    private OnClick onClick;

    public interface OnClick {
        void onPickSelect(Bitmap bitmap);
    }

    public ImageAdapter(Context context, List<String> urls) {
        // Kept by reference: the caller appends URLs and notifies.
        this.urls = urls;
        requestQueue = Volley.newRequestQueue(context);
    }

    public void setOnClick(OnClick onClick) {
        this.onClick = onClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_image, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A recycled cell drops its old picture and its request still in flight.
        if (holder.request != null) {
            holder.request.cancel();
        }
        holder.bitmap = null;
        holder.imageView.setImageDrawable(null);

        holder.request = new ImageRequest(urls.get(position), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                holder.bitmap = response;
                holder.imageView.setImageBitmap(response);
            }
        }, MAX_SIZE, MAX_SIZE, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("ImageAdapter", "image load failed: " + error);
                    }
                });
        requestQueue.add(holder.request);
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // The queue's threads end once the grid lets this adapter go.
        requestQueue.stop();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        Bitmap bitmap;
        ImageRequest request;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.cell_image_iv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps before the picture has loaded are ignored.
                    if (bitmap != null) {
                        onClick.onPickSelect(bitmap);
                    }
                }
            });
        }
    }
}
