/*
 * Binds the individual readings of one tag, as NfcTagData entries, to rows of
 * layout_nfctag_list_data_item, and colours each value against the limits of the NfcTagInfo passed
 * in with them. getView reuses rows through a ViewHolder and shows the record time and a 1-based
 * index. It then shows the primary value and, for tags whose type is not "temp", the second value.
 * A primary value of 8000 or a second value of 4000 is shown as a fixed string on yellow instead
 * of a number.
 */
package cn.elbetor.jcnfcscan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.util.DateUtil;
import cn.elbetor.jcnfcscan.util.FormatUtil;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagData;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.util.List;

public class TagDataListAdapter extends BaseAdapter {
    private List<NfcTagData> list;
    private LayoutInflater mInflater;

    /**
     * Supplies the upper and lower limits that each reading is compared against. It must be
     * non-null whenever a row with a numeric value is bound.
     */
    private NfcTagInfo nfcTagInfo;

    public TagDataListAdapter(Context context, List<NfcTagData> list, NfcTagInfo nfcTagInfo) {
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
        this.nfcTagInfo = nfcTagInfo;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.layout_nfctag_list_data_item, null);
            holder.record_time = (TextView) convertView.findViewById(R.id.info_list_item_record_time);
            holder.data_value1 = (TextView) convertView.findViewById(R.id.info_list_item_hum_value);
            holder.xh = (TextView) convertView.findViewById(R.id.info_list_item_xh);
            holder.data_value = (TextView) convertView.findViewById(R.id.info_list_item_temp_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NfcTagData entity = list.get(position);
        if (entity != null) {
            holder.record_time.setText(DateUtil.formateDate(entity.getRecord_time()));
            // This exact match is checked before any conversion or limit test, so the value never
            // reaches the red or blue colouring.
            if (entity.getData_value() == 8000) {
                holder.data_value.setText(convertView.getResources().getString(R.string.record_footer_filter_gz));
                holder.data_value.setBackgroundColor(Color.YELLOW);
            } else {
                holder.data_value.setText(PreferenceUtil.getInt("unit", 0) == 0 ? FormatUtil.float2str(entity.getData_value()) : FormatUtil.float2str(1.8f * entity.getData_value() + 32));
                // Limits are compared against the stored value, not the converted display value.
                // With limits 2 and 8, a stored 9.0 shows as 48.2 in Fahrenheit mode and turns
                // red, while a value exactly equal to a limit stays blank.
                if (entity.getData_value() > nfcTagInfo.getTemp_upper_limit()) {
                    holder.data_value.setBackgroundColor((Color.RED));
                } else if (entity.getData_value() < nfcTagInfo.getTemp_lower_limit()) {
                    holder.data_value.setBackgroundColor((Color.BLUE));
                } else {
                    holder.data_value.setBackgroundColor(convertView.getResources().getColor(R.color.blank));
                }
            }
            holder.xh.setText((position + 1) + "");
            // Entries of type "temp" have no second value, so its field is hidden.
            if ("temp".equals(entity.getTag_type())) {
                holder.data_value1.setVisibility(View.GONE);
            } else {
                // The second value is checked against the humidity limits and is never
                // unit-converted.
                if (entity.getData_value1() == 4000) {
                    holder.data_value1.setText(convertView.getResources().getString(R.string.record_footer_filter_gz));
                    holder.data_value1.setBackgroundColor(Color.YELLOW);
                } else {
                    // The text and background are both set on every bind, so a recycled row never
                    // keeps a previous row's colour here.
                    holder.data_value1.setText(FormatUtil.float2str(entity.getData_value1()));

                    if (entity.getData_value1() > nfcTagInfo.getHum_upper_limit()) {
                        holder.data_value1.setBackgroundColor((Color.RED));
                    } else if (entity.getData_value1() < nfcTagInfo.getHum_lower_limit()) {
                        holder.data_value1.setBackgroundColor((Color.BLUE));
                    } else {
                        holder.data_value1.setBackgroundColor(convertView.getResources().getColor(R.color.blank));
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Caches the four child views so the lookups happen only on inflation.
     */
    public final class ViewHolder {
        public TextView record_time;
        public TextView data_value1;
        public TextView data_value;
        public TextView xh;
    }
}
