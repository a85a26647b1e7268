/*
 * Runs an image search for a text given at creation, fills a grid with the returned image links,
 * and passes a picked bitmap back together with the list position the search was opened for.
 * newInstance packs the position and text into the arguments, and onCreate reads them back and
 * encodes the text. onCreateView builds the grid, shows a spinner dialog and sends one JSON GET
 * through Volley; the answer's "items" links are appended to the list the adapter shows. The
 * callback comes from setCallback, or from the host activity in onActivityCreated if it implements
 * Callback, and is cleared on detach. onStop cancels the tagged request, and onDestroyView stops
 * the queue and closes the dialog.
 */
package obnelor.yaacov.advancedshopping.Fragment.FragmentImageRecycler;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import obnelor.yaacov.advancedshopping.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageFragment extends Fragment {

    /**
     * Position of the list item the search belongs to. onCreate reads it from the arguments, using
     * -1 when the key is absent, and it goes back with each picked bitmap.
     */
    private int listItemPos;
    /**
     * Holds the search text from the arguments. onCreate stores it already lowercased and
     * query-encoded, so onCreateView appends it to the URL as it is.
     */
    private String searchText;

    private Callback callback;

    private RequestQueue requestQueue;
    private ProgressDialog dialog;
    private List<String> imageUrls;

    public interface Callback {
        void pickClick(Bitmap bitmap, int clickPos);
    }

    public static ImageFragment newInstance(int listItemPos, String searchText) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putInt("listItemPos", listItemPos);
        args.putString("searchText", searchText);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            listItemPos = getArguments().getInt("listItemPos", -1);
            searchText = getArguments().getString("searchText");
            if (searchText != null) {
                // Lowercased and encoded for the query string, spaces as "+". For example,
                // "Green Apple" becomes "green+apple" and "M&M" becomes "m%26m".
                searchText = Uri.encode(searchText.toLowerCase(), " ").replaceAll(" ", "+");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fresh list is made for each view, so a recreated view starts empty and searches again;
        // the response listener below appends to it.
        imageUrls = new ArrayList<>();
        View view = inflater.inflate(R.layout.fragment_grid, container, false);
        // one column per 180dp of screen width
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        // Width in pixels divided by density gives dp, and the int cast truncates. For example,
        // 1080 px at density 3.0 is 360 dp, which gives 2 columns; 1440 px at 3.5 is about 411 dp,
        // which still gives 2.
        int noOfColumns = (int) ((displayMetrics.widthPixels / displayMetrics.density) / 180);

        Log.d("noOfColumns", "" + noOfColumns);
        RecyclerView recyclerView = view.findViewById(R.id.fragment_grid_view_recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), noOfColumns);
        recyclerView.setLayoutManager(gridLayoutManager);
        final ImageAdapter imageAdapter = new ImageAdapter(getActivity(), imageUrls);
        recyclerView.setAdapter(imageAdapter);
        imageAdapter.setOnClick(new ImageAdapter.OnClick() {
            @Override
            public void onPickSelect(Bitmap bitmap) {
                // Sends the bitmap the adapter hands over together with listItemPos, so the
                // receiver can tell which list item the image was picked for.
                callback.pickClick(bitmap, listItemPos);
            }
        });
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is dismissed only after a successful parse; on any error it stays up with a
        // new message until the view is destroyed.
        dialog.show();

        String API_KEY = "YOUR_API_KEY";
        String SEARCH_ENGINE_KEY = "YOUR_SEARCH_ENGINE_ID";
        // The system property advancedshopping.imageSearchUrl can replace the base address;
        // otherwise the Custom Search endpoint is used. searchType=image asks for image results
        // only.
        String getUrl = System.getProperty("advancedshopping.imageSearchUrl", "https://www.googleapis.com/customsearch/v1") + "?key=" + API_KEY + "&cx=" + SEARCH_ENGINE_KEY + "&q=" + searchText + "&searchType=image";
        Log.d("getUrl", "q=" + searchText);


        // A new queue is made for each view. onStop cancels its tagged request, and onDestroyView
        // stops it.
        requestQueue = Volley.newRequestQueue(getActivity());
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, getUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("json", response.toString());
                            // A response with no "items" array throws here and goes to the catch
                            // block. The grid then stays empty and the dialog shows the error
                            // text.
                            JSONArray arrItems = response.getJSONArray("items");
                            for (int i = 0; i < arrItems.length(); i++) {
                                JSONObject itemsObj = arrItems.getJSONObject(i);
                                Log.d("links", i + ":" + itemsObj.getString("link"));
                                String url = itemsObj.getString("link");
                                // Links are appended in response order and the adapter is
                                // refreshed after each one. An item without "link" stops the loop,
                                // but the links before it stay shown.
                                imageUrls.add(url);
                                imageAdapter.notifyDataSetChanged();
                            }
                            dialog.dismiss();

                        } catch (JSONException e) {
                            dialog.setMessage("Something went wrong...");
                            dialog.show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.setMessage("Something went wrong...");
                dialog.show();
                error.printStackTrace();
            }
        });

        // onStop passes the same tag string to cancelAll, so both must change together.
        jsonRequest.setTag("jsonRequest");
        requestQueue.add(jsonRequest);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A host activity that implements Callback replaces any callback set earlier through
        // setCallback.
        if (getActivity() instanceof Callback)
            callback = (Callback) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to the old host.
        callback = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The queue exists only once onCreateView has run, so an earlier stop skips the cancel.
        if (requestQueue != null) {
            // Volley does not deliver responses for cancelled requests, so neither listener runs
            // after this.
            requestQueue.cancelAll("jsonRequest");
        }
        Log.d("ImageFragment", "onStop: ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queues and the dialog were made with this view. A search cancelled in onStop leaves
        // the dialog showing, so it is closed here; dropping the adapter stops its queue.
        requestQueue.stop();
        dialog.dismiss();
        ((RecyclerView) getView().findViewById(R.id.fragment_grid_view_recycler_view)).setAdapter(null);
    }
}
