/*
 * Shows an item picture in a dialog and lets the user replace it with a camera shot, ask for an
 * internet picture, or save. newInstance packs the picture, a position and whether the camera and
 * internet buttons show into arguments; onCreate unpacks them and onCreateView displays the
 * picture. A camera result is shrunk and recompressed before display. Save hands back the new
 * picture, or the original when none was taken, through Callback with the unchanged position. The
 * host must call setCallback before the internet or save buttons are pressed.
 */
package obnelor.yaacov.advancedshopping.Fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import obnelor.yaacov.advancedshopping.R;

public class PicDialogFragment extends DialogFragment implements View.OnClickListener {
    private Bitmap currentPic;
    private ImageView imageView;
    private Bitmap resultBitmap = null;
    /**
     * Request code for the camera intent; onActivityResult only acts on results carrying this
     * code.
     */
    final int REQUEST_IMAGE_CAPTURE = 932;
    private Callback callback;
    private boolean isIconVis;
    private int position;
    private ImageButton ibCamera,ibInternet,ibSave;
    private View cameraBg,internetBg;

    /**
     * The position is not used here; it is returned as given so the caller can tell which entry
     * the picture belongs to.
     */
    public static PicDialogFragment newInstance(Bitmap pic,int position, boolean isIconVis) {
        PicDialogFragment fragment = new PicDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("image", pic);
        args.putInt("position", position);
        args.putBoolean("isIconVis", isIconVis);
        fragment.setArguments(args);
        return fragment;
    }
    public PicDialogFragment() {

    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentPic = getArguments().getParcelable("image");
            // Without a stored position -1 is used, and isIconVis falls back to its current value,
            // false on a new instance.
            position = getArguments().getInt("position",-1);
            isIconVis = getArguments().getBoolean("isIconVis",isIconVis);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pic_dialog, null);
        ibCamera = view.findViewById(R.id.fragment_pic_dialog_ib_camera);
        cameraBg = view.findViewById(R.id.fragment_pic_dialog_ib_camera_view);
        ibInternet = view.findViewById(R.id.fragment_pic_dialog_ib_internet);
        internetBg = view.findViewById(R.id.fragment_pic_dialog_ib_internet_view);
        ibSave = view.findViewById(R.id.fragment_pic_dialog_ib_save);
        ibCamera.setOnClickListener(this);
        ibInternet.setOnClickListener(this);
        ibSave.setOnClickListener(this);
        // INVISIBLE hides both source buttons and their backgrounds but keeps their layout space,
        // leaving Save as the only one of the three buttons shown.
        if(!isIconVis){
            ibCamera.setVisibility(View.INVISIBLE);
            cameraBg.setVisibility(View.INVISIBLE);
            ibInternet.setVisibility(View.INVISIBLE);
            internetBg.setVisibility(View.INVISIBLE);
        }


        imageView = view.findViewById(R.id.fragment_pic_dialog_iv);
        if(currentPic!=null){
            imageView.setImageBitmap(currentPic);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The capture intent has no output URI, so only a small thumbnail arrives in the data
            // extra. It is scaled to 150x150, JPEG-compressed at quality 50 and decoded back, so
            // the preview shows the same reduced image that Save returns.
            Bitmap resize = (Bitmap) data.getExtras().get("data");
            resultBitmap = Bitmap.createScaledBitmap(resize,150,150,true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            resultBitmap.compress(Bitmap.CompressFormat.JPEG,50,stream);
            byte[] bitmapData = stream.toByteArray();
            resultBitmap = BitmapFactory.decodeByteArray(bitmapData, 0 , bitmapData.length);
            imageView.setImageBitmap(resultBitmap);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId() ){
            case R.id.fragment_pic_dialog_ib_camera:
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                break;
            case R.id.fragment_pic_dialog_ib_internet:
                callback.onClickInternetButton(position);
                dismiss();
                break;
            case R.id.fragment_pic_dialog_ib_save:
                // Saving with no new photo returns currentPic, which is null if none was passed to
                // newInstance.
                if(resultBitmap!=null)
                    callback.onSavePic(resultBitmap,position);
                else//just cancel
                    callback.onSavePic(currentPic,position);
                dismiss();
                break;
        }
    }

    public interface Callback {
        void onSavePic(Bitmap bitmap, int position);
        void onClickInternetButton(int position);
    }
}
