package com.evnerex.huichan.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.base.CommonAdapter;
import com.evnerex.huichan.adapter.base.ViewHolder;
import com.evnerex.huichan.model.SystemInfo;

import java.util.List;

/**
 * Binds SystemInfo rows and marks a single visible row as read in place, without rebinding the
 * whole list.
 */
public class SystemInfoAdapter extends CommonAdapter<SystemInfo> {

    private Context context;
    /**
     * Same list object handed to the superclass, so edits made through updataView show up on the
     * next convert.
     */
    private List<SystemInfo> datas;

    public SystemInfoAdapter(Context context, List<SystemInfo> mDatas, int itemLayoutId) {
        super(context, mDatas, itemLayoutId);
        this.context = context;
        this.datas = mDatas;
    }


    @Override
    public void convert(ViewHolder holder, SystemInfo systemInfo) {
        holder.setText(R.id.tv_item_name, systemInfo.title);
        holder.setText(R.id.tv_item_time, systemInfo.postTime);
        holder.setText(R.id.tv_item_content, systemInfo.content);
        // hasRead must not be null; only the exact string "0" counts as unread, any other value
        // takes the read branch.
        if (systemInfo.hasRead.equals("0")) {
            //未读
            holder.getView(R.id.tv_item_new).setVisibility(View.VISIBLE);
            holder.getView(R.id.sys_root_view).setBackgroundColor(context.getResources().getColor(R.color.gray_dark));
        } else {
            //已读
            holder.getView(R.id.tv_item_new).setVisibility(View.INVISIBLE);
            holder.getView(R.id.sys_root_view).setBackgroundResource(R.drawable.bg_list_item);
        }
    }

    /**
     * Rows outside the visible range are skipped, since they have no child view and will rebind
     * through convert when scrolled in.
     */
    public void updataView(int posi, ListView listView) {
        int visiblePosi = listView.getFirstVisiblePosition();
        int lastVis = listView.getLastVisiblePosition();
        if (posi < visiblePosi || posi > lastVis) {
            return;
        }
        // Child index is relative to the first visible row: first visible 10, posi 12 gives child
        // 2.
        View rowView = listView.getChildAt(posi - visiblePosi);
        Log.i("updataView view", rowView + " " + posi + " " + visiblePosi);
        // The row's tag must be the ViewHolder attached by the base adapter.
        ViewHolder holder = (ViewHolder) rowView.getTag();
        Log.i("updataView holder", holder + "");
        holder.getView(R.id.tv_item_new).setVisibility(View.INVISIBLE);
        holder.getView(R.id.sys_root_view).setBackgroundResource(R.drawable.bg_list_item);
        SystemInfo systemInfo = datas.get(posi);
        systemInfo.hasRead = "1";
        datas.set(posi, systemInfo);
    }

}
