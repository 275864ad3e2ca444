/*
 * Binds saved NfcTagInfo readings to list_record rows and tracks which rows the user has checked.
 * getView fills each row with the read time, serial number, 1-based index, type, temperature and
 * humidity ranges, upload state and an alarm background. It then wires the row's CheckBox to
 * selectedItems. selectedItems holds list positions, not entities, and is public so the host can
 * read it. The add, remove, query and clear helpers manage it. Because a selection follows a
 * position, it points at whichever entity occupies that position if the list contents change.
 */
package cn.elbetor.jcnfcscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.util.DateUtil;
import cn.elbetor.jcnfcscan.util.FormatUtil;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.util.TimeZoneUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class RecordListAdapter extends BaseAdapter {
    private List<NfcTagInfo> list;
    private LayoutInflater mInflater;
    /**
     * Holds the positions of checked rows. It is public so the host can read or change it
     * directly.
     */
    public List<Integer> selectedItems = new ArrayList<>();
    /**
     * Kept for the string lookups done while binding.
     */
    private Context context;

    public RecordListAdapter(Context context, List<NfcTagInfo> list) {
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list != null && position <= list.size() - 1 ? list
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_record, null);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.list_record_layout);
            holder.read_time = (TextView) convertView.findViewById(R.id.list_record_read_time);
            holder.uid = (TextView) convertView.findViewById(R.id.list_record_uid);
            holder.xh = (TextView) convertView.findViewById(R.id.list_record_xh);
            holder.cb = (CheckBox) convertView.findViewById(R.id.list_record_cb);
            holder.tag_type = (TextView) convertView.findViewById(R.id.list_record_tag_type);
            holder.update_type = (TextView) convertView.findViewById(R.id.update_type);
            holder.temp = (TextView) convertView.findViewById(R.id.list_record_temp);
            holder.hum = (TextView) convertView.findViewById(R.id.list_record_hum);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NfcTagInfo entity = list.get(position);
        if (entity != null) {
            // The stored read time is passed to DateUtil.changeTimeZone together with two zones:
            // the device's default and the zone saved with the reading. Each zone ID is mapped
            // through TimeZoneUtil to a name before TimeZone.getTimeZone, and the result is then
            // formatted.
            holder.read_time.setText(DateUtil.formateDate(
                    DateUtil.changeTimeZone(entity.getRead_time(),
                            TimeZone.getTimeZone(TimeZoneUtil.getNameById(TimeZoneUtil.getTimeZoneID(TimeZone.getDefault().getID()))),
                            TimeZone.getTimeZone(TimeZoneUtil.getNameById(TimeZoneUtil.getTimeZoneID(entity.getReadTimeZone()))))));
            holder.uid.setText(entity.getSerial_no());
            // Shows a 1-based index, so position 0 displays 1.
            holder.xh.setText((position + 1) + "");
            holder.tag_type.setText("temp".equals(entity.getTag_type()) ? context.getString(R.string.temp) + "" : context.getString(R.string.Temp_hum));

            // Here only a unit of 1 converts, using 32+1.8*value, so a max of 30 shows as 86. The
            // other branch prints the raw floats without FormatUtil.
            if (PreferenceUtil.getInt("unit", 0) == 1) {
                holder.temp.setText(context.getString(R.string.temp) + context.getString(R.string.temp_unit_fs) + " " + context.getString(R.string.max_value) + ":" + FormatUtil.float2str(32 + 1.8 * entity.getMax_temp()) + "&" + context.getString(R.string.min_value) + ":" + FormatUtil.float2str(32 + 1.8f * entity.getMin_temp()));
            } else {
                holder.temp.setText(context.getString(R.string.temp) + context.getString(R.string.temp_unit_ss) + " " + context.getString(R.string.max_value) + ":" + entity.getMax_temp() + "&" + context.getString(R.string.min_value) + ":" + entity.getMin_temp());
            }

            holder.hum.setText(context.getString(R.string.hum) + " " + context.getString(R.string.max_value) + ":" + entity.getMax_hum() + "&" + context.getString(R.string.min_value) + ":" + entity.getMin_hum());

            if ("temp".equals(entity.getTag_type())) {
                holder.hum.setVisibility(View.GONE);
            } else {
                holder.hum.setVisibility(View.VISIBLE);
            }
            // A flag of 1 on either temperature or humidity tints the row. The else branch resets
            // the colour because a recycled row would otherwise keep a previous row's tint.
            if (entity.getTempOverType() == 1 || entity.getHumOverType() == 1) {
                holder.layout.setBackgroundColor(convertView.getResources().getColor(R.color.nfct_info_cx));
            } else {
                holder.layout.setBackgroundColor(convertView.getResources().getColor(R.color.blank));
            }
            // A value of 0 shows the not-uploaded string, and any other value shows uploaded.
            if (entity.getIsupload() == 0) {
                holder.update_type.setText(R.string.not_upload);
            } else {
                holder.update_type.setText(R.string.uploaded);
            }
            holder.cb.setChecked(selectedItems.contains(position));
        }
        // The checked state is taken from selectedItems on every bind, so a recycled CheckBox
        // never shows the previous row's state, whether or not the entity was null.
        holder.cb.setChecked(isItemSelected(position));
        final CheckBox checkBox = holder.cb;
        // A fresh listener is set on each bind so it captures this row's current position. Each
        // click toggles that position in selectedItems and mirrors the result on the box.
        holder.cb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isItemSelected(position)) {
                    removeSelectedItem(position);
                    checkBox.setChecked(false);
                } else {
                    addSelectedItem(position);
                    checkBox.setChecked(true);
                }
            }
        });
        return convertView;
    }

    /**
     * Adds without a duplicate check. The click handler calls it only when the position is absent.
     */
    public void addSelectedItem(int position) {
        selectedItems.add(position);
    }

    /**
     * The parameter is an Integer, so List.remove(Object) removes the matching value. An int would
     * pick remove(int) and delete whatever entry sits at that index instead.
     */
    public void removeSelectedItem(Integer position) {
        if (selectedItems.contains(position)) {
            selectedItems.remove(position);
        }
    }

    public boolean isItemSelected(int position) {
        return selectedItems.contains(position);
    }

    /**
     * Only the data is cleared. Visible boxes stay checked until the list view rebinds its rows.
     */
    public void removeAllSelectedItems() {
        selectedItems.clear();
    }

    public final class ViewHolder {
        public LinearLayout layout;
        public TextView read_time;
        public TextView uid;
        public TextView xh;
        public CheckBox cb;
        public TextView tag_type;
        public TextView update_type;
        public TextView temp;
        public TextView hum;
    }
}
