/*
 * Backs an autocomplete dropdown of PaymentResult rows showing idNumber and name, with a title
 * header only on the first row. getFilter supplies one NameFilter, whose performFiltering
 * snapshots the list into originalItems on its first run and always matches against that snapshot.
 * publishResults then replaces items with the result and notifies the view, and setShowAll decides
 * whether a query filters at all.
 */
package tw.com.valrolin.cidtpayment.b.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.valrolin.cidtpayment.R;
import tw.com.valrolin.cidtpayment.a.PaymentResult;

public class MemberListAdapter extends BaseAdapter implements Filterable {

    private Context context;
    /**
     * Starts true, so until setShowAll(false) is called every query yields the whole snapshot.
     */
    private boolean showAll;
    private NameFilter filter;
    private List<PaymentResult> items;
    private boolean flag;
    /**
     * Filled once from items on the first filter run; later changes to the list given to the
     * constructor are not seen by filtering.
     */
    private ArrayList<PaymentResult> originalItems;

    /**
     * Cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public TextView title;
        public TextView actId;
        public TextView actName;
    }

    public MemberListAdapter(List<PaymentResult> items, Context context) {
        this.showAll = true;
        this.flag = false;
        this.items = items;
        this.context = context;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public int getCount() {
        // A null list shows as empty rather than failing.
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = new NameFilter();
        }
        return this.filter;
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        // The id is the position, so ids shift whenever a filter changes the list.
        return position;
    }

    public View getView(int position, View v, ViewGroup parent) {

        ViewHolder holder;

        if (v == null) {
            // Inflated without a parent, so layout parameters come from the list's defaults.
            v = View.inflate(context, R.layout.auto_complete_textview_layout, null);
            holder = new MemberListAdapter.ViewHolder();
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.actId = (TextView) v.findViewById(R.id.act_id);
            holder.actName = (TextView) v.findViewById(R.id.act_name);
            v.setTag(holder);
        } else {
            holder = (MemberListAdapter.ViewHolder) v.getTag();
        }

        // Recycled views may carry a visible title, so the GONE branch is needed to hide it on
        // every row but the first.
        if(position == 0) {
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }

        PaymentResult rowItem = this.items.get(position);
        holder.actId.setText(rowItem.idNumber);
        holder.actName.setText(rowItem.name);

        return v;
    }

    private class NameFilter extends Filter {

        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // Taken before items is replaced by a filtered list, so later queries still search the
            // full set.
            if (originalItems == null) {
                originalItems = new ArrayList<PaymentResult>(items);

            }

            // While showAll is true, every query returns the full list, and matching only
            // runs once it is disabled.
            if (constraint == null || constraint.length() == 0 || showAll) {
                ArrayList<PaymentResult> list = originalItems;
                results.values = list;
                results.count = list.size();
            } else {
                // For example, with rows ("A123", "Lin") and ("B456", "Wang") and constraint "a",
                // the first matches on idNumber "a123" and the second on name "wang"; constraint
                // "12" keeps only the first.
                String filterString = constraint.toString();
                List<PaymentResult> list = originalItems;
                int listSize = list.size();
                ArrayList<PaymentResult> newList = new ArrayList<PaymentResult>(listSize);
                for (int i = 0; i < listSize; i++) {
                    PaymentResult rowItem = list.get(i);
                    if (rowItem != null) {
                        // Case-insensitive substring match. idNumber is checked before name, so
                        // each row is added at most once.
                        if (rowItem.idNumber != null
                                && rowItem.idNumber.toLowerCase().contains(filterString.toLowerCase())) {
                            newList.add(rowItem);
                        } else if (rowItem.name != null
                                && rowItem.name.toLowerCase().contains(filterString.toLowerCase())) {
                            newList.add(rowItem);
                        }

                    }
                }
                results.values = newList;
                results.count = newList.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // getCount and getView read this field, so the dropdown shows the filtered rows from
            // here on.
            items = (List<PaymentResult>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                // No matches invalidates the data set instead of just notifying a change.
                notifyDataSetInvalidated();
            }
        }
    }

}
