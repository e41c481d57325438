/*
 * Settings page where the user picks which history columns go into the document's historyFields.
 * bind lists every configured column with a valid data index as a multiple-choice row and checks
 * those whose index is already in historyFields. Each tap rewrites historyFields as a new script
 * array and tells the dialog to report a "settings" result.
 */
package com.galdetro.ffm.dialog;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.History;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

public class SettingsPage extends DialogPage
{
    @BindView(R.id.historyList)
    ListView historyList;
    
    /**
     * Fixed row height in pixels for each list item.
     */
    private int filterBarSize8;
    
    public SettingsPage(BaseDialog dialog, View page)
    {
        super(dialog, page);
        
        ButterKnife.bind(this, page);
        
        filterBarSize8 = context.getResources().getDimensionPixelSize(R.dimen.filterBarSize8);
    }
    
    @Override
    public void bind(NativeObject params)
    {
        NativeObject model = context.getScriptProxy().getDocument().getContent();
        
        Set<Object> fields = new HashSet<>();
        
        // A document without historyFields starts with nothing checked.
        if (model.containsKey("historyFields"))
        {
            fields.addAll((Collection<?>)model.get("historyFields"));
        }
        
        List<History.Column> columns = new ArrayList<>();
        
        NativeObject config = context.getScriptProxy().getConfig();
        
        if (config.containsKey("history") && config.get("history") != null)
        {
            for (History.Column column : (Collection<History.Column>)config.get("history"))
            {
                // Columns with data index -1 are left out of the list.
                if (column.getDataIndex() != -1)
                {
                    columns.add(column);
                }
            }
        }
        
        ArrayAdapter<History.Column> adapter = new ArrayAdapter<History.Column>(context, android.R.layout.simple_list_item_multiple_choice, columns) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                CheckedTextView textView = (CheckedTextView)super.getView(position, convertView, parent);
                
                // Reflection sets the check-mark gravity field on the row's superclass to START;
                // if the lookup or write fails, the row is mirrored right-to-left instead.
                try
                {
                    Field checkMarkGravityField = textView.getClass().getSuperclass().getDeclaredField("mCheckMarkGravity");
                    checkMarkGravityField.setAccessible(true);
                    checkMarkGravityField.set(textView, Gravity.START);
                }
                catch (Exception e)
                {
                    textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                }
                
                textView.getLayoutParams().height = filterBarSize8;
                
                return textView;
            }
        };
        
        historyList.setAdapter(adapter);
        
        // Check positions line up with columns because the adapter shows the columns in the same
        // order.
        for (int i = 0; i < columns.size(); i++)
        {
            historyList.setItemChecked(i, fields.contains(columns.get(i).getDataIndex()));
        }
        
        historyList.setOnItemClickListener((adapterView, view1, i, l) -> {
            // The list has already toggled the tapped row, so its checked state is the new value.
            if (historyList.isItemChecked(i))
            {
                fields.add(columns.get(i).getDataIndex());
            }
            else
            {
                fields.remove(columns.get(i).getDataIndex());
            }
            
            // Replaces historyFields with a new script array built from the set, so its element
            // order follows the HashSet and not the list; Context.getCurrentContext needs a script
            // context on this thread.
            model.put("historyFields", model, Context.getCurrentContext().newArray(model, fields.toArray()));
            
            dialog.callDialogResult("settings");
        });
    }
}
