/*
 * Collects the ticket count and the ticket taker's name, ID card number and phone for one coach,
 * then submits the order. onCreate sends a user who is not logged in to startLoginForResult and
 * otherwise calls loadOrderInfo, which shows the coach details from the intent extras and starts
 * LoadPassengersTask to fetch the user's saved passengers. The recent button opens a dialog of
 * those passengers, and a pick fills the three fields. The OK button validates the fields, may
 * save the taker as a usual passenger, and runs SubmitOrderTask, which saves the order through
 * OrderRepository and opens OrderPayActivity with the new order's key id.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.timezone.DateUtil;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.app.IdCardParser;
import com.norsato.ui.myview.ListDialog;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.ticket.OrderLine;
import com.norsato.zhongyun.ticket.OrderRepository;
import com.norsato.zhongyun.user.UsualPassenger;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class OrderFillActivity extends FragmentBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView routeText, dateText, weekText, timeText, priceText,
            ticketCountText;
    private ClearEditText nameEdit, idCardEdit, phoneEdit;
    private ImageView recentButton, saveCheck;
    private Button okButton;
    private ListView listView;
    private PassengerAdapter passengerAdapter;
    private ListDialog passengerDialog;
    private View addButton, minusButton;
    private OrderRepository orderRepository;
    /**
     * orderRequest and order are written by SubmitOrderTask on its background thread; onSuccess
     * then reads order's key id.
     */
    private OrderLine orderRequest;
    private String name, idCard, phone;
    private String coachId;
    private double price;
    /**
     * Null until LoadPassengersTask finishes; the recent button and onCreateDialog both check for
     * that.
     */
    private List passengers;
    private KyOrder order;
    /**
     * The add and minus branches keep this between 0 and 6, while the shown count and price stop
     * at 5.
     */
    private int ticketCount;
    /**
     * Id of the usual passenger dialog, passed to showDialog, onCreateDialog and dismissDialog.
     */
    private final int dialogId = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_fill);
        initHeader("订单填写");
        routeText = (TextView) findViewById(R.id.order_fill_route);
        dateText = (TextView) findViewById(R.id.order_fill_date);
        weekText = (TextView) findViewById(R.id.order_fill_week);
        weekText.setVisibility(View.GONE);
        timeText = (TextView) findViewById(R.id.order_fill_time);

        addButton = findViewById(R.id.order_fill_addbtn);
        addButton.setOnClickListener(this);//张数加和减
        ticketCountText = (TextView) findViewById(R.id.order_fill_ticketmsg);
        minusButton = findViewById(R.id.order_fill_minus);
        minusButton.setOnClickListener(this);

        priceText = (TextView) findViewById(R.id.order_fill_price);
        nameEdit = (ClearEditText) findViewById(R.id.order_fill_taker_name);
        idCardEdit = (ClearEditText) findViewById(R.id.order_fill_taker_idcard);
        phoneEdit = (ClearEditText) findViewById(R.id.order_fill_taker_phone);
        recentButton = (ImageView) findViewById(R.id.order_fill_recent);
        recentButton.setOnClickListener(this);
        saveCheck = (ImageView) findViewById(R.id.order_fill_taker_save);
        saveCheck.setOnClickListener(this);
        saveCheck.setSelected(true);
        okButton = (Button) findViewById(R.id.order_fill_ok);
        okButton.setOnClickListener(this);
        if (!isLoggedIn()) {
            startLoginForResult();
        } else {
            loadOrderInfo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For request code 1000, a cancelled result closes this screen with the back animation.
        // Any other result refreshes the user and loads the order, the same path onCreate takes
        // for a logged-in user. Other request codes, including 2 from OrderPayActivity, are not
        // handled here.
        if (requestCode == 1000) {
            if (resultCode == RESULT_CANCELED) {
                finish();
                this.animateBack();
            } else {
                refreshUser();
                loadOrderInfo();
            }
        }
    }

    private void loadOrderInfo() {
        currentUser = appService.getUser();
        // Every load restarts at one ticket, so the count and price text set below match a single
        // ticket.
        ticketCount = 1;
        Intent intent = getIntent();
        this.coachId = intent.getStringExtra("cid");
        // Price is 0 when the extra is missing; the label shows the double as is, e.g. 35.0
        // becomes "￥35.0".
        this.price = intent.getDoubleExtra("price", 0);
        Date departDate = (Date) intent.getSerializableExtra("depart");
        routeText.setText(intent.getStringExtra("coachTitle"));
        // DateUtil.daysBetween gives the relative date label the day difference between departure
        // and now.
        dateText.setText(AppUtil.formatRelativeDate(departDate, DateUtil.daysBetween(departDate,
                new Date())));
        timeText.setText(intent.getStringExtra("departTime"));
        priceText.setText("￥" + String.valueOf(price));
        ticketCountText.setText(String.valueOf(ticketCount));

        new LoadPassengersTask().execute(new Void[0]);
    }

    @Override
    public void onClick(View view) {
        if (view == minusButton) {
            // Going from 6, the state after the limit toast, back to 5 makes add clickable again;
            // reaching 0 hides minus so the count can't go below 0.
            ticketCount--;
            if (ticketCount <= 5) {
                addButton.setClickable(true);
            }
            if (ticketCount <= 0) {
                minusButton.setVisibility(View.GONE);
            }
            ticketCountText.setText(String.valueOf(ticketCount));
            // The total is unit price times count, e.g. 35.0 with 2 tickets shows "￥70.0".
            priceText.setText("￥" + String.valueOf(price * ticketCount));
        } else if (view == addButton) {
            ticketCount++;
            // A sixth ticket is refused: ticketCount becomes 6 but the shown text and price stay
            // at 5, and add takes no clicks until minus is pressed.
            if (ticketCount > 5) {
                AppUtil.showToast(this, "最多只能购买 5 张喔~", Toast.LENGTH_SHORT);
                addButton.setClickable(false);
            } else {
                if (ticketCount > 0) {
                    minusButton.setVisibility(View.VISIBLE);
                }
                ticketCountText.setText(String.valueOf(ticketCount));
                priceText.setText("￥" + String.valueOf(price * ticketCount));
            }
        } else if (CacheUtils.parseCount(ticketCountText.getText().toString()) > 5) {
            AppUtil.showToast(this, "最多只能购买 5 张喔~", Toast.LENGTH_SHORT);
        } else if (CacheUtils.parseCount(ticketCountText.getText().toString()) == 0) {
            AppUtil.showToast(this, "您还没选购票张数呢~", Toast.LENGTH_SHORT);
        } else if (view == saveCheck) {
            // Toggles the flag that decides whether the taker is stored as a usual passenger on
            // submit.
            if (saveCheck.isSelected()) {
                saveCheck.setSelected(false);
            } else {
                saveCheck.setSelected(true);
            }
        } else if (view == recentButton) {
            if (passengers == null || passengers.size() == 0) {
                AppUtil.showToast(this, "你还没有保存过常用取票人",
                        Toast.LENGTH_SHORT);
                return;
            }
            showDialog(dialogId);
        } else if (view == okButton) {

            // Each field is read through AppUtil.stripSpaces, and these values are the ones
            // checked, saved and submitted.
            name = AppUtil.stripSpaces(nameEdit.getEditableText());
            idCard = AppUtil.stripSpaces(idCardEdit.getEditableText());
            phone = AppUtil.stripSpaces(phoneEdit.getEditableText());

            // Checks run in order and stop at the first failure, shaking only that field: blank
            // name, a name filterSpecialChars changes, a blank or invalid ID card or a parsed age
            // outside 0 to 130, a blank phone, then a phone that AppUtil.isMobileNumber rejects.
            if (CacheUtils.isBlank(name)) {
                nameEdit.shake(CacheUtils.toText(nameEdit.getHint()));
            } else if (!name.equals(CacheUtils.filterSpecialChars(name))) {//排除姓名里的特殊字符
                nameEdit.shake("亲，您的姓名里有特殊字符！");
            } else if (CacheUtils.isBlank(idCard) || !AppUtil.isIdCardNumber(idCard) ||
                    IdCardParser.parseAge(idCard) < 0 ||
                    IdCardParser.parseAge(idCard) > 130) {
                if (CacheUtils.isBlank(idCard)) {
                    idCardEdit.shake(CacheUtils.toText(idCardEdit.getHint()));
                } else {
                    idCardEdit.shake("再仔细检查一下身份证有没有写错吧");
                }

            } else if (CacheUtils.isBlank(phone)) {
                phoneEdit.shake(CacheUtils.toText(phoneEdit.getHint()));
            } else if (!AppUtil.isMobileNumber(phone)) {
                phoneEdit.shake("再仔细检查一下手机号有没有写错吧");
            } else {

                // The passenger is saved before the submit task starts, whatever the order's
                // outcome.
                if (saveCheck.isSelected()) {
                    currentUser.saveUsualPassenger(name, idCard, phone);
                }

                // setOrderParams must run before execute, since doInBackground reads the fields it
                // sets. The count passed is parsed from the shown text, not taken from
                // ticketCount.
                new SubmitOrderTask(this)
                        .setOrderParams(name, idCard, phone, CacheUtils.parseCount(ticketCountText.getText().toString()))
                        .execute(new String[]{""});
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        if (id == dialogId) {

            passengerDialog = new ListDialog(this);

            dialog = passengerDialog.createDialog("请选择取票人");

            this.listView = passengerDialog.getListView();

            passengerAdapter = new PassengerAdapter();
            listView.setAdapter(passengerAdapter);

            // While passengers is null the dialog gets no rows and no click listener; the recent
            // button never opens it while the list is null or empty.
            if (passengers != null) {
                if (passengers.size() > 8) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    passengerDialog.setMaxHeight(AppUtil.dpToPx(dm, 320));
                }
                // Activity.showDialog creates this dialog once, so the adapter keeps the list
                // object passengers held when the dialog was first opened.
                passengerAdapter.setItems(passengers);
                listView.setOnItemClickListener(this);
            }
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;

    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {

        if (adapterView.getAdapter() == passengerAdapter) {
            // Position indexes passengers, the list given to the adapter when the dialog was
            // built.
            UsualPassenger passenger = (UsualPassenger) passengers.get(position);

            nameEdit.setText(passenger.getName());
            idCardEdit.setText(passenger.getIdentifier());
            phoneEdit.setText(passenger.getPhone());

            dismissDialog(dialogId);
        }

    }

    private final class LoadPassengersTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread; the result is only kept in onPostExecute.
            return currentUser.getUsualPassengers();
        }

        @Override
        protected final void onPostExecute(Object o) {
            List psgs = (List) o;
            // The list is stored only when isTaskActive accepts this task.
            if (isTaskActive(this)) {
                passengers = psgs;
            }
        }
    }

    final class SubmitOrderTask extends FragmentBaseActivity.BaseTask {
        private String name, idCard, phone;
        private int count;

        @Override
        protected final Object doInBackground(Object[] params) {

            // The repository is fetched and the request built inside doInBackground, off the main
            // thread. The result is true when saveOrder returns an order.
            orderRepository = (OrderRepository) serviceContainer.getComponent(OrderRepository.class);

            orderRequest = new OrderLine();
            orderRequest.setId(coachId);
            orderRequest.setName(name);
            orderRequest.setIdCard(idCard);
            orderRequest.setMobile(phone);
            orderRequest.setCount(count);

            order = orderRepository.saveOrder(orderRequest);
            return order != null;

        }

        public final SubmitOrderTask setOrderParams(String name, String idCard,
                                                    String phone, int count) {
            this.name = name;
            this.idCard = idCard;
            this.phone = phone;
            this.count = count;
            return this;
        }

        public SubmitOrderTask(Activity context) {
            super(context, "提交中...", true, false);
        }

        @Override
        protected final void onSuccess() {
            showToast("订单提交成功");
            // Reached only after doInBackground has set order; its key id goes to OrderPayActivity
            // with request code 2.
            String id = order.getKey().getId();
            Intent intent = new Intent(OrderFillActivity.this, OrderPayActivity.class);
            intent.putExtra("extra_value", id);
            startActivityForResult(intent, 2);
        }

        @Override
        protected final void onFailure() {
            showToast("提交订单失败");
        }
    }

    private final class PassengerAdapter extends BaseAdapter {

        List items;
        LayoutInflater inflater;

        {
            // Empty until setItems, and a null argument is ignored, so getCount never works on
            // null.
            items = Collections.EMPTY_LIST;
            inflater = getLayoutInflater();
        }

        public final void setItems(List items) {
            if (items != null) {
                this.items = items;
                notifyDataSetChanged();
            }
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            UsualPassenger passengerOption = (UsualPassenger) items.get(position);
            PassengerViewHolder holder;
            // Recycled rows reuse the PassengerViewHolder stored in their tag.
            if (view == null) {
                view = inflater.inflate(R.layout.passeger_select_item, null);
                holder = new PassengerViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.tv_psg_name);
                holder.mobileView = (TextView) view.findViewById(R.id.tv_psg_mobile);
                view.setTag(holder);
            } else {
                holder = (PassengerViewHolder) view.getTag();
            }
            holder.nameView.setText(passengerOption.getName());
            holder.mobileView.setText(passengerOption.getPhone());
            return view;
        }
    }

    private final class PassengerViewHolder {
        TextView nameView, mobileView;
    }
}
