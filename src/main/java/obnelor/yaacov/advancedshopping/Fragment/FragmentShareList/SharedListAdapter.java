/*
 * Binds each DbUser of a list to a cell with two text views. The cell is inflated per row in
 * onCreateViewHolder and filled in onBindViewHolder. getItemCount reads the size of the shared
 * users list on every call, so rows added to it appear once the adapter is notified.
 */
package obnelor.yaacov.advancedshopping.Fragment.FragmentShareList;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import obnelor.yaacov.advancedshopping.Item.DbUser;
import obnelor.yaacov.advancedshopping.R;

/**
 * A row per user sharing the list: name above, email below.
 */
public class SharedListAdapter extends RecyclerView.Adapter<SharedListAdapter.ViewHolder> {

    private ArrayList<DbUser> users;

    public SharedListAdapter(ArrayList<DbUser> users) {
        // Kept by reference; ShareListFragment adds to it and notifies.
        this.users = users;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_pic_two_tv, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null name or email shows as empty text, because TextView treats null as "".
        holder.tvName.setText(users.get(position).getName());
        holder.tvEmail.setText(users.get(position).getEmail());
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The upper text view holds the name and the lower one the email. Both are looked up once
         * per holder and reused when it is rebound.
         */
        TextView tvName, tvEmail;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.cell_pic_two_tv_tv_up);
            tvEmail = itemView.findViewById(R.id.cell_pic_two_tv_tv_down);
        }
    }
}
