package com.view.ppcs.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.view.ppcs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.ViewHolder> {

    private Context mContext;

    private List<File> fileList = new ArrayList<>();

    private ImageLoader imageLoader;
    /**
     * Optional receiver of item clicks. ViewHolder checks it for null before each use.
     */
    private OnRecyclerViewListener onRecyclerViewListener;


    public PhotoListAdapter(Context context) {
        this.mContext = context;
        // ImageLoader.getInstance() returns the loader used for every bind; it is fetched once here.
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_list_photo, parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        String imgUrl = "file://"+fileList.get(position).getAbsolutePath();
        holder.position = position;
        Log.d("dev....","imageLoader:"+imgUrl);
        if(imgUrl.endsWith("mp4")){
            holder.playImg.setVisibility(View.VISIBLE);
        }else if(imgUrl.endsWith("avi")){
            holder.playImg.setVisibility(View.VISIBLE);
            imageLoader.displayImage(imgUrl.replace(".avi","-thumbnail.jpg"),holder.photoImg);
            return;
        }else{
            holder.playImg.setVisibility(View.GONE);
        }

        imageLoader.displayImage(imgUrl,holder.photoImg);
    }

    @Override
    public int getItemCount() {
       return fileList.size();
    }

    /**
     * Unlike the other adapters, this one refreshes even when the list is null, and in that case
     * keeps the old files.
     */
    public void setDate(List<File> _list){
        if(_list!=null){
            fileList.clear();
            fileList.addAll(_list);
        }

        notifyDataSetChanged();
    }



    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    //暴露给外部调用的点击长按事件接口
    public interface OnRecyclerViewListener{
        void onItemClick(int position);
        boolean onItemLongClick(int position);
    }


    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {
        public int position;
        ImageView photoImg;
        ImageView playImg;

        public ViewHolder(View view) {
            super(view);
            photoImg = (ImageView) view.findViewById(R.id.photo_img);
            playImg = (ImageView) view.findViewById(R.id.play_img);
            photoImg.setOnClickListener(this);
            photoImg.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(onRecyclerViewListener!=null){
                onRecyclerViewListener.onItemClick(position);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // With no listener the method returns false, so the long press is not consumed.
            if(onRecyclerViewListener!=null){
                return onRecyclerViewListener.onItemLongClick(position);
            }
            return false;
        }
    }

}
