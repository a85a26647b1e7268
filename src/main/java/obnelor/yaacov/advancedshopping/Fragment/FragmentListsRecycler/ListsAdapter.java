/*
 * Shows each ListInfo as a row with its name and its formatted timestamp. A tap on a row reports
 * that row's ListInfo through the Callback given to setCallback.
 */
package obnelor.yaacov.advancedshopping.Fragment.FragmentListsRecycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import obnelor.yaacov.advancedshopping.Lists.ListInfo;
import obnelor.yaacov.advancedshopping.R;

public class ListsAdapter extends RecyclerView.Adapter<ListsAdapter.ViewHolder> {

    private List<ListInfo> list;
    private Context context;
    private Callback callback;

    public interface Callback {
        void listSelected(ListInfo listInfo);
    }

    public ListsAdapter(Context context, List<ListInfo> list) {
        this.context = context;
        this.list = list;
    }

    public void setCallback(Callback callback){
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_pic_two_tv, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvListName.setText(list.get(position).getName());
        long time = list.get(position).getTimeStamp();
        // Formats the timestamp, read as milliseconds since the epoch, as two-digit day, month and
        // year plus 24-hour time in the device's default time zone. A new formatter is built for
        // each bound row.
        SimpleDateFormat dayTime = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.UK);
        String str = dayTime.format(new Date(time));
        holder.tvListDate.setText(str);
    }

    @Override
    public long getItemId(int position) {
        return 1;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * This is a non-static inner class, so its click listener reads the adapter's list and
     * callback fields at tap time. A callback set after the rows exist still takes effect.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvListName, tvListDate;

        public ViewHolder(View itemView) {
            super(itemView);
            tvListName = itemView.findViewById(R.id.cell_pic_two_tv_tv_up);
            tvListDate = itemView.findViewById(R.id.cell_pic_two_tv_tv_down);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so the ListInfo matches the row's
                    // current place in the list rather than the position it was bound at.
                    callback.listSelected(list.get(getAdapterPosition()));
                }
            });
        }
    }
}
