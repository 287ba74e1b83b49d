/*
 * Shows the comments on a goods detail screen and lets the signed-in member delete their own.
 * convert colours rows from non-app users orange, shows a rating bar only for a positive numeric
 * level, and shows the delete button only when the comment's user id matches the stored member. A
 * delete tap stores the comment id in the shared cId field and asks for confirmation; delData then
 * posts to delComment.json. The response is relayed through a Handler that, on success, removes
 * the matching comment from datas and refreshes the list.
 */
package com.evnerex.huichan.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.base.CommonAdapter;
import com.evnerex.huichan.adapter.base.ViewHolder;
import com.evnerex.huichan.iosdialog.widget.AlertDialog;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.model.ProductChatMsgEntity;
import com.evnerex.huichan.ui.sell.GoodsDetailsActivity;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.evnerex.huichan.util.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class GoodsDetailsMgsAdapter extends CommonAdapter<ProductChatMsgEntity> {

  private Activity context;
  private List<ProductChatMsgEntity> datas;
  /**
   * Loaded once from "object.dat" at construction; delData takes the request's user id from this
   * instance.
   */
  private Member member;

  public GoodsDetailsMgsAdapter(Activity context,
                                List<ProductChatMsgEntity> datas,
                                int layoutId) {
    super(context, datas, layoutId);
    this.context = context;
    this.datas = datas;
    member = (Member) Common.getObject("object.dat", mContext);
  }


  @Override
  public void convert(ViewHolder holder, final ProductChatMsgEntity item) {
    String avatar = item.user.userAvatar;
    // This local member is reloaded on every bind and hides the field; the ownership check below
    // uses it.
    Member member =
        (Member) Common.getObject("object.dat", mContext);
    // Only the exact string "0" switches the name, comment and time to orange.
    if ("0".equals(item.user.isAppUser)) {
      holder.setTextColorRes(R.id.user_name, R.color.t_orange);
      holder.setTextColorRes(R.id.comment, R.color.t_orange);
      holder.setTextColorRes(R.id.time, R.color.t_orange);
    }
    holder.setImageResource(R.id.comment_avatar, avatar);
    holder.setText(R.id.user_name, item.user.userName);
    holder.setText(R.id.comment, item.content);
    holder.setText(R.id.time, item.postTime);
    View top_rating_view = holder.getView(R.id.top_rating_view);
    RatingBar ratingBar = holder.getView(R.id.top_rating);
    // A level of "3" shows three stars. "0", negative numbers, null or non-numeric text hide both
    // the rating bar and its container, because parseInt throws on null and on bad text.
    try {
      int level = Integer.parseInt(item.level);
      if (level > 0) {
        ratingBar.setNumStars(level);
        ratingBar.setRating(level);
        top_rating_view.setVisibility(View.VISIBLE);
        ratingBar.setVisibility(View.VISIBLE);
      } else {
        top_rating_view.setVisibility(View.GONE);
        ratingBar.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      top_rating_view.setVisibility(View.GONE);
      ratingBar.setVisibility(View.GONE);
    }

    if (member.getUserid().equals(item.user.userId)) {
      holder.setVisible(R.id.msg_del,true);
    } else {
      holder.setVisible(R.id.msg_del,false);
    }

    // A new listener per bind captures this row's item, so the id captured on tap belongs to the
    // comment being displayed.
    holder.getView(R.id.msg_del).setOnClickListener(new DelClickListener(item));

  }

  public void updateListView(List<ProductChatMsgEntity> datas) {
    // delData removes deleted comments from whichever list this field holds at that moment.
    this.datas = datas;
    notifyDataSetChanged();
  }

  public void updateListView() {
    notifyDataSetChanged();
  }

  /**
   * Written by the most recent delete tap and read later by delData and its handler, so only the
   * last tapped comment is targeted.
   */
  private String cId;

  private class DelClickListener implements View.OnClickListener {
    private ProductChatMsgEntity curItem;

    public DelClickListener(ProductChatMsgEntity curItem) {
      this.curItem = curItem;
    }

    @Override
    public void onClick(View v) {
      cId = curItem.cid;
      // The request is sent only from the positive button; cancelling does nothing.
      new AlertDialog(mContext).builder().setTitle("提示")
          .setMsg("你确定要删除本条评论吗？").setCancelable(false)
          .setPositiveButton("确认", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              delData();
            }
          }).setNegativeButton("取消", new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
      }).show();
    }
  }

  private void delData() {
    // The no-argument Handler binds to the looper of the thread running delData, which is the
    // click thread, so list changes and toasts run there.
    final Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 1) {
          ToastUtils.showShortToast(mContext, "删除成功");
          try {
            // Removes the first comment whose cid matches and breaks right away, so iteration
            // never continues after the list changes. If anything throws, for example a null cid,
            // page 1 is reloaded through the host activity, which requires context to be a
            // GoodsDetailsActivity.
            for (ProductChatMsgEntity comment : datas) {
              if (comment.cid.equals(cId)) {
                datas.remove(comment);
                break;
              }
            }
          } catch (Exception e) {
            ((GoodsDetailsActivity) context).loadData(1, true);
          }
          updateListView();
        } else {
          ToastUtils.showShortToast(mContext, "删除失败");
        }
      }
    };
    RequestParams reqParams = new RequestParams();
    // The endpoint is appUrl with "delComment.json" appended.
    String url = new StringBuilder().append(appUrl)
        .append("delComment.json").toString();
    reqParams.put("Param1", member.getUserid());
    reqParams.put("Param2", cId);
    // ApiKey is the MD5 of a fixed prefix followed by the user id and cId, so it changes with both
    // parameters.
    reqParams.put(
        "ApiKey",
        MD5.md5("API_KEY_SALT" + member.getUserid() + cId));
    AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
      // One Message per request is shared by both callbacks, and each path sends it at most once.
      Message msg = new Message();

      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        Log.i("responseBody", responseBody == null ? "" : new String(responseBody));
        try {
          // A null or empty body on success sends no message, so neither toast appears.
          if (responseBody != null && responseBody.length > 0) {
            JSONObject jo = new JSONObject(new String(responseBody));
            jo = jo.getJSONObject("head");
            // A body of {"head":{"status":0}} counts as success. Because optInt defaults to 0, a
            // missing status also counts as success.
            if (jo.optInt("status") == 0) {
              msg.what = 1;
            } else {
              msg.what = -1;
            }
            handler.sendMessage(msg);
          }
        } catch (Exception e) {
          e.printStackTrace();
          msg.what = -1;
          msg.obj = e.getMessage();
          handler.sendMessage(msg);
        }

      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                            Throwable error) {
        Log.i("responseBody", statusCode + " " + error);
        msg.what = -1;
        msg.obj = error.getMessage();
        handler.sendMessage(msg);
      }
    });
  }

}
