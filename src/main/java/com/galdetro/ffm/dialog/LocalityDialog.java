/*
 * Shows a searchable, checkable geography tree built from the database and reports the chosen keys
 * to a caller-supplied callback. onCreateDialog runs one query that returns country, region, area,
 * district area and locality rows, links them into TreeNodes by parent id, and puts the tree under
 * a search field in an AlertDialog. Typing filters the tree after a 500 ms pause: it hides rows
 * that do not match and counts matches on each ancestor, and the row holders redraw from the
 * shared query field. OK reports every selected key with a count of selected leaves, Clear reports
 * an empty set, and every dismissal reports null.
 */
package com.galdetro.ffm.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LocalityDialog extends DialogFragment
{
    /**
     * Keys to pre-check when the tree is built; the four-argument constructor turns null into an
     * empty set.
     */
    private Set<String> selectedValues;
    
    /**
     * Receives the result from Clear, from OK and from every dismissal.
     */
    private Result runnable;
    
    /**
     * Pending delayed filter task, kept so the next keystroke can cancel it.
     */
    private Runnable search = null;
    
    private final Handler searchTimer = new Handler();
    
    /**
     * Current search text, or null when the field is empty; row holders read it to label matches
     * and show counts.
     */
    private String query;
    
    /**
     * Table whose rows hold the ids and names of every level for a locality.
     */
    private String localityTable;
    
    /**
     * Only localities whose LocalityID appears in this table, plus the levels above them, enter
     * the tree.
     */
    private String filterTable;
    
    public LocalityDialog(String localityTable, String filterTable, Set<String> selectedValues, Result runnable)
    {
        this.localityTable = localityTable;
        this.filterTable = filterTable;
        
        this.selectedValues = selectedValues == null ? new HashSet<>() : selectedValues;
        this.runnable = runnable;
    }
    
    /**
     * Tree shown in the dialog; the button handlers read its selection.
     */
    private AndroidTreeView tView;
    
    /**
     * The system recreates a shown dialog with this constructor; without its callback, it closes.
     */
    public LocalityDialog()
    {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (runnable == null)
            dismiss();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context context = getActivity();
        
        TreeNode root = TreeNode.root();
        
        // Each of the five SELECTs yields one tree level, with Seq 1 to 5. Ids of the upper four
        // levels are '_'-joined paths, so CountryID 7 and RegionID 3 give region id "_7_3" with
        // parent "_7". A district area's path is the parent of its localities, whose own id is the
        // bare LocalityID. UNION drops duplicate rows, and ORDER BY Seq returns each parent before
        // its children.
        String sql = ""
            + "SELECT DISTINCT '_' || CountryID AS Id, NULL AS Parent, CountryName AS Name, 1 AS Seq FROM " + localityTable
            + " WHERE LocalityID IN (SELECT DISTINCT LocalityID FROM " + filterTable + ") UNION\n"
            + "SELECT DISTINCT '_' || CountryID || '_' || RegionID AS Id, '_' || CountryID AS Parent, RegionName AS Name, 2 AS Seq FROM "
            + localityTable + " WHERE LocalityID IN (SELECT DISTINCT LocalityID FROM " + filterTable + ") UNION \n"
            + "SELECT DISTINCT '_' || CountryID || '_' || RegionID || '_' || AreaID AS Id, '_' || CountryID || '_' || RegionID AS Parent, AreaName AS Name, 3 AS Seq FROM "
            + localityTable + " WHERE LocalityID IN (SELECT DISTINCT LocalityID FROM " + filterTable + ") UNION\n"
            + "SELECT DISTINCT '_' || CountryID || '_' || RegionID || '_' || AreaID || '_' || DistrictAreaID AS Id, '_' || CountryID || '_' || RegionID || '_' || AreaID AS Parent, DistrictAreaName AS Name, 4 AS Seq FROM "
            + localityTable + " WHERE LocalityID IN (SELECT DISTINCT LocalityID FROM " + filterTable + ") UNION\n"
            + "SELECT LocalityID AS Id, '_' || CountryID || '_' || RegionID || '_' || AreaID || '_' || DistrictAreaID AS Parent, LocalityName AS Name, 5 AS Seq FROM "
            + localityTable + " WHERE LocalityID IN (SELECT DISTINCT LocalityID FROM " + filterTable
            + ") ORDER BY Seq";
            
        // Maps each row id to its node. Insertion order follows Seq, so iterating the map visits
        // parents before children.
        Map<String, TreeNode> treeNodes = new LinkedHashMap<>();
        
        Cursor cursor = Database.query(sql);
        if (cursor.moveToFirst())
        {
            do
            {
                String id = cursor.getString(0);
                String parent = cursor.getString(1);
                String name = cursor.getString(2);
                
                LocalityItem locality = new LocalityItem(id, name);
                // Pre-checks by id, so the caller's set must hold path ids for the upper levels
                // and bare LocalityIDs for localities.
                locality.selected = selectedValues.contains(id);
                
                // Keeps the selection flag in the LocalityItem instead of the node, so the
                // checkbox, the filter and the OK handler all read the same value.
                TreeNode localityNode = new TreeNode(locality) {
                    @Override
                    public void setSelected(boolean selected)
                    {
                        ((LocalityItem)getValue()).selected = selected;
                    }
                    
                    @Override
                    public boolean isSelected()
                    {
                        LocalityItem item = (LocalityItem)getValue();
                        return item.selected;
                    }
                }.setViewHolder(new LocalityHolder(context));
                
                // A null parent marks a country, which hangs directly under the hidden root.
                if (parent == null)
                {
                    root.addChild(localityNode);
                }
                else
                {
                    // The parent is already in the map because rows arrive ordered by Seq.
                    treeNodes.get(parent).addChild(localityNode);
                }
                
                treeNodes.put(id, localityNode);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        
        EditText tvSearch = new EditText(getContext());
        tvSearch.setHint(R.string.MTK_LocalityDialog_Search);
        tvSearch.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count)
            {
                // Debounce: each keystroke cancels the pending filter and schedules a new one, so
                // filtering runs only after typing pauses for 500 ms.
                if (search != null)
                {
                    searchTimer.removeCallbacks(search);
                }
                
                searchTimer.postDelayed(search = () -> {
                    LocalityDialog.this.query = query.length() > 0 ? query.toString() : null;
                    
                    // Resets, then filters, every node. Because parents come before children in
                    // the map, each ancestor is reset before its descendants add to its count;
                    // visiting in reverse order would wipe the counts.
                    for (TreeNode node : treeNodes.values())
                    {
                        LocalityItem item = (LocalityItem)node.getValue();
                        
                        item.find = 0;
                        item.visible = View.VISIBLE;
                        
                        if (query.length() > 0)
                        {
                            // A match makes every ancestor visible again, even one already hidden
                            // as a non-match, and adds one to its count. For example, matches
                            // "Bergen" and "Berlin" in the same region give that region and its
                            // country a count of 2.
                            if (StringUtils.containsIgnoreCase(item.toString(), query))
                            {
                                TreeNode p = node.getParent();
                                while (!p.isRoot())
                                {
                                    LocalityItem x = (LocalityItem)p.getValue();
                                    x.visible = View.VISIBLE;
                                    x.find++;
                                    ((LocalityHolder)p.getViewHolder()).update();
                                    p = p.getParent();
                                }
                            }
                            else
                            {
                                // A node that does not match stays hidden unless a descendant
                                // visited later matches and re-shows it.
                                item.visible = View.GONE;
                            }
                        }
                        
                        ((LocalityHolder)node.getViewHolder()).update();
                    }
                }, 500);
            }
            
            @Override
            public void beforeTextChanged(CharSequence query, int start, int before, int count)
            {
            }
            
            @Override
            public void afterTextChanged(Editable query)
            {
            }
        });
        container.addView(tvSearch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        tView = new AndroidTreeView(context, root);
        // Selection mode gives every row a checkbox.
        tView.setSelectionModeEnabled(true);
        // Zero height with weight 1 lets the tree fill the space left below the search field.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 1.0f;
        container.addView(tView.getView(), layoutParams);
        
        return new AlertDialog.Builder(context)
            .setTitle(R.string.MTK_LocalityDialog_Geography)
            .setView(container)
            .setNegativeButton(R.string.MTK_LocalityDialog_Clear, (dialog, which) -> {
                // Unchecks every row and reports an empty set with no leaves.
                tView.deselectAll();
                
                runnable.run(new HashSet<>(), 0);
            })
            .setPositiveButton("OK", (dialog, which) -> {
                // Collects the key of every checked node at any level, while leafCount counts only
                // checked nodes without children. A checked region with two localities below it
                // (checked by the cascade) gives three keys and a leafCount of 2.
                Set<String> selectedNodes = new HashSet<>();
                int leafCount = 0;
                for (TreeNode node : tView.getSelected())
                {
                    selectedNodes.add(((LocalityItem)node.getValue()).key);
                    
                    if (node.isLeaf())
                    {
                        leafCount++;
                    }
                }
                
                runnable.run(selectedNodes, leafCount);
            })
            .create();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        
        // Runs on every close, also right after OK or Clear, so the callback receives null with 0
        // after any result.
        runnable.run(null, 0);
    }
    
    /**
     * Row view holder that draws one node with its indent, arrow, checkbox and label, and
     * refreshes the row when the filter changes.
     */
    public class LocalityHolder extends TreeNode.BaseNodeViewHolder<LocalityItem>
    {
        @BindView(R.id.node_value)
        protected TextView tvValue;
        
        @BindView(R.id.arrow_icon)
        protected TextView arrowView;
        
        @BindView(R.id.node_selector)
        protected CheckBox nodeSelector;
        
        public LocalityHolder(Context context)
        {
            super(context);
        }
        
        @Override
        public View getView()
        {
            LocalityItem item = (LocalityItem)mNode.getValue();
            
            // Re-applies the stored visibility each time the tree asks for the row, so rows built
            // after a search still follow the filter.
            View view = super.getView();
            
            view.setVisibility(item.visible);
            
            return view;
        }
        
        @Override
        public View createNodeView(TreeNode node, LocalityItem value)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_selectable_header, null, false);
            
            ButterKnife.bind(this, view);
            
            if (query != null)
            {
                // While searching, the label gets the count of matching descendants appended, as
                // in "North (2)", and goes through Utils.fromHtmlMark together with the query.
                tvValue.setText(Utils.fromHtmlMark(value.name + (value.find > 0 ? " (" + value.find + ")" : ""), query));
            }
            else
            {
                tvValue.setText(value.name);
            }
            
            // The indent widens by 50 pixels per tree level.
            arrowView.getLayoutParams().width = node.getLevel() * 50;
            
            if (node.isLeaf())
            {
                // Leaves show a small square; only nodes with children get arrows from toggle.
                arrowView.setText("\u25AA");
            }
            
            nodeSelector.setChecked(node.isSelected());
            // Checking or unchecking a row applies the same state to all of its descendants; its
            // ancestors stay as they are.
            nodeSelector.setOnCheckedChangeListener((compoundButton, b) -> {
                node.setSelected(b);
                
                setSelectionRecursive(node, b);
            });
            
            return view;
        }
        
        /**
         * Depth-first walk that selects or deselects every node below the given one through the
         * tree view.
         */
        private void setSelectionRecursive(TreeNode node, boolean state)
        {
            for (TreeNode child : node.getChildren())
            {
                getTreeView().selectNode(child, state);
                setSelectionRecursive(child, state);
            }
        }
        
        @Override
        public void toggle(boolean active)
        {
            if (!mNode.isLeaf())
            {
                // Expanded nodes show a down arrow and collapsed ones a right arrow.
                arrowView.setText(active ? "\u25BC" : "\u25B6");
            }
        }
        
        @Override
        public void toggleSelectionMode(boolean editModeEnabled)
        {
            // Re-syncs the checkbox with the flag kept in LocalityItem.
            nodeSelector.setChecked(mNode.isSelected());
        }
        
        public void update()
        {
            // Rows that have never been built have no view yet; getView applies their state when
            // they first appear.
            if (!isInitialized())
            {
                return;
            }
            
            LocalityItem item = (LocalityItem)mNode.getValue();
            
            getView().setVisibility(item.visible);
            
            // A hidden row keeps its old label; the label is refreshed once a later search shows
            // the row again.
            if (item.visible == View.VISIBLE)
            {
                if (query != null)
                {
                    tvValue.setText(Utils.fromHtmlMark(item.name + (item.find > 0 ? " (" + item.find + ")" : ""), query));
                }
                else
                {
                    tvValue.setText(item.name);
                }
            }
        }
    }
    
    /**
     * Outcome callback: the selected keys with the number of selected leaves, an empty set with 0
     * on Clear, or null with 0 on dismissal.
     */
    public interface Result
    {
        void run(Set<String> selectedKeys, int leafCount);
    }
    
    /**
     * Needs an AppCompatActivity, or a ContextWrapper whose base context is one; any other context
     * fails with a ClassCastException.
     */
    public void show(Context context)
    {
        FragmentManager manager = null;
        if (context instanceof AppCompatActivity)
        {
            manager = ((AppCompatActivity)context).getSupportFragmentManager();
        }
        else
        {
            manager = ((AppCompatActivity)((ContextWrapper)context).getBaseContext()).getSupportFragmentManager();
        }
        
        show(manager, "locality");
    }
    
    /**
     * Per-node state shared by the tree node, its row holder and the search filter.
     */
    public class LocalityItem
    {
        LocalityItem(String key, String name)
        {
            this.key = key;
            this.name = name;
        }
        
        public String key;
        
        public String name;
        
        /**
         * Checked state, read and written by the node's selection overrides.
         */
        public boolean selected;
        
        /**
         * Holds View.VISIBLE or View.GONE; it starts at 0, which is View.VISIBLE.
         */
        public int visible;
        
        /**
         * Number of matching descendants from the last search; each pass resets it to 0.
         */
        public int find;
        
        /**
         * Text the search matches against, so only the name is searched.
         */
        @Override
        public String toString()
        {
            return name;
        }
    }
}
