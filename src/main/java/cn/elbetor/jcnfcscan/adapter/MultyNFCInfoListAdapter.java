/*
 * Binds a list of NfcTagInfo summaries to rows of list_multy_nfcinfo_item, one row per tag. The
 * caller passes the list at construction, and getCount and getItem read from it. getView inflates
 * or reuses a row, caches its child views in a ViewHolder stored as the row's tag, and then fills
 * the row from the entity at that position. Temperature figures follow the "unit" preference,
 * which is read on every bind, and humidity fields are hidden for entries whose tag type is
 * "temp".
 */
package cn.elbetor.jcnfcscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.util.DateUtil;
import cn.elbetor.jcnfcscan.util.FormatUtil;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.util.List;

public class MultyNFCInfoListAdapter extends BaseAdapter {
    /**
     * The constructor stores this reference as given and does not copy it, so changes the caller
     * makes to the list show up only after the adapter is told to refresh.
     */
    private List<NfcTagInfo> list;
    private LayoutInflater mInflater;
    private String dateformat = "";

    public MultyNFCInfoListAdapter(Context context, List<NfcTagInfo> list) {
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
        dateformat = PreferenceUtil.getDateTimeStr(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks getView for no rows and the list.get
        // call there is never reached with a null list.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null instead of throwing.
        return list != null && position <= list.size() - 1 ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)  {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are looked up once. Later binds of that row reuse them through the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_multy_nfcinfo_item, null);
            holder.tag_company = (TextView) convertView.findViewById(R.id.tag_company);
            holder.tag_hum_max_value = (TextView) convertView.findViewById(R.id.tag_hum_max_value);
            holder.tag_hum_min_value = (TextView) convertView.findViewById(R.id.tag_hum_min_value);
            holder.tag_hum_avg_value = (TextView) convertView.findViewById(R.id.tag_hum_avg_value);

            holder.tag_temp_max_value = (TextView) convertView.findViewById(R.id.tag_temp_max_value);
            holder.tag_temp_max_unit = (TextView) convertView.findViewById(R.id.tag_temp_max_unit);
            holder.tag_temp_min_value = (TextView) convertView.findViewById(R.id.tag_temp_min_value);
            holder.tag_temp_min_unit = (TextView) convertView.findViewById(R.id.tag_temp_min_unit);
            holder.tag_temp_avg_value = (TextView) convertView.findViewById(R.id.tag_temp_avg_value);
            holder.tag_temp_mkt_value = (TextView) convertView.findViewById(R.id.tag_temp_mkt_value);

            holder.tag_start_time = (TextView) convertView.findViewById(R.id.tag_start_time);
            holder.tag_end_time = (TextView) convertView.findViewById(R.id.tag_end_time);

            holder.hum_gap = convertView.findViewById(R.id.hum_gap);
            holder.hum_layout = (LinearLayout) convertView.findViewById(R.id.hum_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only positions below getCount reach this point, so list is non-null here.
        NfcTagInfo entity = list.get(position);
        if (entity != null) {
            // The label is the type string in parentheses followed by the UID. Any tag type other
            // than "temp" gets the humidity-type string.
            holder.tag_company.setText("("+ ("temp".equals(entity.getTag_type()) ?
                    convertView.getResources().getString(R.string.tag_type_temp)
                    : convertView.getResources().getString(R.string.tag_type_hum)) + ")" + entity.getUid());

            holder.tag_hum_max_value.setText(FormatUtil.float2str(entity.getMax_hum()));
            holder.tag_hum_min_value.setText(FormatUtil.float2str(entity.getMin_hum()));
            holder.tag_hum_avg_value.setText(FormatUtil.float2str(entity.getHum_avg()));

            // A "unit" preference of 0 keeps the stored values and uses the Celsius sign. Any
            // other value converts with value*1.8+32 and uses the Fahrenheit sign, so a stored
            // 25.0 is shown as 77.0.
            holder.tag_temp_max_unit.setText(PreferenceUtil.getInt("unit", 0) == 0 ? "\u2103" : "\u2109");
            holder.tag_temp_max_value.setText(PreferenceUtil.getInt("unit", 0) == 0 ? FormatUtil.float2str(entity.getMax_temp()) : FormatUtil.float2str(entity.getMax_temp()*1.8f+32));
            holder.tag_temp_min_value.setText(PreferenceUtil.getInt("unit", 0) == 0 ? FormatUtil.float2str(entity.getMin_temp()) : FormatUtil.float2str(entity.getMin_temp()*1.8f+32));
            holder.tag_temp_avg_value.setText(PreferenceUtil.getInt("unit", 0) == 0 ? FormatUtil.float2str(entity.getTemp_avg()) : FormatUtil.float2str(entity.getTemp_avg()*1.8f+32));
            holder.tag_temp_min_unit.setText(PreferenceUtil.getInt("unit", 0) == 0 ? "\u2103" : "\u2109");

            holder.tag_start_time.setText(DateUtil.formateDate(entity.getStart_time()));
            holder.tag_end_time.setText(DateUtil.formateDate(entity.getStop_time()));

            // The mkt value follows the same unit rule as the other temperature fields, so 20.0
            // becomes 68.0 when the unit is not 0.
            holder.tag_temp_mkt_value.setText(PreferenceUtil.getInt("unit", 0) == 0 ? FormatUtil.float2str(entity.getMkt()) :
                    FormatUtil.float2str((1.8f*entity.getMkt())+32));

            // Both branches set visibility because a recycled row keeps whatever visibility its
            // previous entity left behind.
            if ("temp".equals(entity.getTag_type())) {
                holder.hum_layout.setVisibility(View.GONE);
                holder.hum_gap.setVisibility(View.GONE);
            } else {
                holder.hum_gap.setVisibility(View.VISIBLE);
                holder.hum_layout.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    public final class ViewHolder {
        public TextView tag_company;
        public TextView tag_temp_max_value;
        public TextView tag_temp_max_unit;
        public TextView tag_temp_min_value;
        public TextView tag_temp_min_unit;

        public TextView  tag_temp_avg_value;
        public TextView tag_temp_mkt_value;

        public TextView tag_hum_max_value;
        public TextView tag_hum_min_value;
        public TextView  tag_hum_avg_value;

        public TextView tag_start_time;
        public TextView tag_end_time;

        public View hum_gap;
        public LinearLayout hum_layout;
    }
}
