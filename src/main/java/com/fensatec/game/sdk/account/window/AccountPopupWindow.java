/*
 * Lists the stored login accounts in a modal dropdown under an anchor view, one row per account
 * with a delete icon. The popup takes the account list from UserInfoHelp once, at construction,
 * and the nested adapter reads and changes that same list through getAccountLoginInfoList.
 * Deleting a row removes it from the list, tells UserInfoHelp, and then either closes the popup or
 * refreshes the adapter, which recomputes the height.
 */
package com.fensatec.game.sdk.account.window;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatec.bean.AccountLoginInfo;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.game.sdk.china.R;
import com.fensatec.user.UserInfoHelp;

import java.util.List;

public class AccountPopupWindow extends ListPopupWindow {
    /**
     * This is the same list object the adapter reads and removes rows from, so a deletion changes
     * it here too.
     */
    private final List<AccountLoginInfo> mAccountLoginInfoList;
    /**
     * Pixel height of one row (37dp converted for the screen density); the popup height is always
     * a multiple of it.
     */
    protected final int itemHeight;

    public AccountPopupWindow(Context context, View anchorTargetView) {
        super(context);
        // The adapter gets this popup before the list field is assigned. This works because the
        // adapter reads the list only through the getter, when it is asked for rows.
        setAdapter(new AccountSelectAdapter(this));
        setAnchorView(anchorTargetView);
        setModal(true);
        setVerticalOffset(0);
        ColorDrawable background = new ColorDrawable(Color.parseColor("#CBE0DA"));
        setBackgroundDrawable(background);

        mAccountLoginInfoList = UserInfoHelp.getInstance().getAccountLoginInfoList();

        itemHeight = DensityUtil.dp2px(context, 37);
    }

    @Override
    public void show() {
        if (getAnchorView() != null) {
            setWidth(getAnchorView().getMeasuredWidth());
            // Shows up to five rows: with 3 accounts the height is 3 * itemHeight, and with 8 it
            // stays at 5 * itemHeight. Zero accounts give a height of 0. Width and height are left
            // unchanged when there is no anchor view.
            setHeight(Math.min(getAccountLoginInfoList().size(), 5) * itemHeight);
        }

        super.show();

        // The list view is created by super.show(), so the divider can only be styled after that
        // call.
        if (getListView() != null) {
            getListView().setDivider(new ColorDrawable(Color.parseColor("#BBBBBB")));
            getListView().setDividerHeight(DensityUtil.dp2px(getListView().getContext(), 1));
        }
    }

    public List<AccountLoginInfo> getAccountLoginInfoList() {
        return mAccountLoginInfoList;
    }

    public static class AccountSelectAdapter extends BaseAdapter {
        private final AccountPopupWindow mAccountPopupWindow;

        public AccountSelectAdapter(AccountPopupWindow accountPopupWindow) {
            this.mAccountPopupWindow = accountPopupWindow;
        }

        @Override
        public int getCount() {
            if (mAccountPopupWindow == null) {
                return 0;
            }
            List<AccountLoginInfo> accountLoginInfoList = mAccountPopupWindow.getAccountLoginInfoList();
            return accountLoginInfoList != null ? accountLoginInfoList.size() : 0;

        }

        @Override
        public Object getItem(int position) {
            if (mAccountPopupWindow == null) {
                return null;
            }
            return mAccountPopupWindow.getAccountLoginInfoList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row is inflated only when there is no recycled view; the ViewHolder kept in the
            // tag avoids repeating the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fn_china_account_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.userName = convertView.findViewById(R.id.item_account_name);
                viewHolder.deleteIcon = convertView.findViewById(R.id.item_account_delete);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final String accountName = mAccountPopupWindow.getAccountLoginInfoList().get(position).accountName;
            viewHolder.userName.setText(accountName);
            // A new listener is set on every bind, so the delete icon of a recycled row acts on
            // the position it was last bound to.
            viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<AccountLoginInfo> accountLoginInfoList = mAccountPopupWindow.getAccountLoginInfoList();
                    final AccountLoginInfo accountLoginInfo = accountLoginInfoList.get(position);
                    accountLoginInfoList.remove(position);
                    // 通知数据更新
                    UserInfoHelp.getInstance().deleteAccountLoginInfo(accountLoginInfo.accountName);
                    // When the last account is gone, the popup closes instead of being resized to
                    // a height of 0.
                    if (accountLoginInfoList.isEmpty()) {
                        mAccountPopupWindow.dismiss();
                    } else {
                        AccountSelectAdapter.this.notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }

        /**
         * Every data change also recomputes the popup height, so the stored height follows the
         * list size after a deletion.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            updateHeight();
        }

        public void updateHeight() {
            final ListView listView = mAccountPopupWindow.getListView();
            if (listView == null) {
                return;
            }
            // The height update is posted to the list view's queue, so it runs after the current
            // UI callback rather than inside it. It applies the same five-row cap as show().
            listView.post(new Runnable() {
                @Override
                public void run() {
                    mAccountPopupWindow.setHeight(Math.min(mAccountPopupWindow.getAccountLoginInfoList().size(), 5) * mAccountPopupWindow.itemHeight);
                }
            });
        }

        private static class ViewHolder {
            ImageView deleteIcon;
            TextView userName;
        }
    }
}
