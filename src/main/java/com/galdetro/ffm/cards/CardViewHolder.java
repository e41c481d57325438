/*
 * Displays one workflow card in a list and keeps its state in a scripting NativeObject config that
 * is also one of the entries of the shared cards array, since checkCardState finds its own card by
 * equals. load binds a config and draws the title, colors, icon and group strip. checkCardState
 * then walks every card in list order to decide this card's visibility and lock. setCompleted
 * writes a completion state and carries a summary state up to the enclosing group card. Lock,
 * Visible, Skip, IsOpen, Completed and CardFilled are written back into the configs, so later
 * passes and other holders read them.
 */
package com.galdetro.ffm.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.avocarrot.json2view.DynamicView;
import com.galdetro.ffm.CardActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.adapters.BaseViewHolder;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public abstract class CardViewHolder extends BaseViewHolder<CardActivity> {
    /**
     * Ordinals are stored as the Completed value and read back by index, so reordering or
     * inserting constants changes the meaning of stored states.
     */
    public enum CompletedState {
        Empty,
        Filled,
        Block,
        Temp,
        Unlock
    }

    /**
     * Icons shared by all holders: init loads them once, and every load call resizes them, so all
     * holders use the bounds from the most recent load.
     */
    private static Drawable drawOpen;
    private static Drawable drawClose;
    private static Drawable drawLock;
    private static Drawable drawRequired;
    private static Drawable drawRequiredOr;
    /**
     * Per-card icon decoded from the config's Icon field; null when the config has none.
     */
    private Drawable drawIcon;
    /**
     * Loads each shared icon only while it is still null, so calling it from every constructor
     * does not reload anything.
     */
    public static void init(Context context) {
        if (drawLock == null)
            drawLock = context.getResources().getDrawable(R.drawable.ic_lock_outline_white_18dp);
        if (drawRequired == null)
            drawRequired = context.getResources().getDrawable(R.drawable.ic_priority_high_white_24dp);
        if (drawRequiredOr == null)
            drawRequiredOr = context.getResources().getDrawable(R.drawable.ic_adjust_white_24dp);
        if (drawOpen == null)
            drawOpen = context.getResources().getDrawable(R.drawable.ic_expand_more_white_24dp);
        if (drawClose == null)
            drawClose = context.getResources().getDrawable(R.drawable.ic_expand_less_white_24dp);
    }

    @BindView(R.id.card) CardView card;
    @BindView(R.id.title) TextView title;
    @BindView(R.id.group) View group;
    /**
     * Set by load; every getter given a null card reads this object, so none of them may run
     * before load.
     */
    protected NativeObject config;
    protected final int employeeId;
    protected final int customerId;
    protected final String visitId;
    protected final boolean readOnly;
    /**
     * Ordered configs of every card in the workflow; checkCardState tracks the current group
     * through the latest group card seen, so a group card must come before its members.
     */
    protected NativeArray cards;

    public CardViewHolder(NativeArray cards, int employeeId, int customerId, String visitId, boolean readOnly, View view) {
        super(view);
        this.cards = cards;
        this.customerId = customerId;
        this.employeeId = employeeId;
        this.visitId = visitId;
        this.readOnly = readOnly;
        init(view.getContext());
        ButterKnife.bind(this, view);
        // Engineer mode adds a long-press menu on the title with one item that flips CardFilled
        // and refreshes the whole list.
        if (Preferences.Common.getEngineerMenu()) {
            title.setOnLongClickListener(v -> {
                PopupMenu menu = new PopupMenu(context, v);
                menu.setOnMenuItemClickListener(item -> {
                    toggleCardFilled();
                    reload();
                    return false;
                });
                menu.getMenu().add(R.string.MTK_CardViewHolder_FillCard);
                menu.show();
                return false;
            });
        }
    }

    /**
     * Treats a missing CardFilled as false; CardFilled overrides Completed in getCompleted and
     * adds the [F] prefix in getTitle.
     */
    private boolean toggleCardFilled() {
        boolean value = config.has("CardFilled", config) && (boolean) config.get("CardFilled", config);
        config.put("CardFilled", config, !value);
        return !value;
    }

    public int load(final NativeObject config) {
        this.config = config;
        // Icon sizes follow the title's text size in pixels: with a 40 px font the card icon gets
        // 52 x 52 and the lock, required and arrow icons get 40 x 40.
        int size = (int) title.getTextSize();
        drawIcon = getIcon();
        if (drawIcon != null)
            drawIcon.setBounds(0, 0, (int)(size * 1.3), (int)(size * 1.3));
        drawLock.setBounds(0, 0, size, size);
        drawRequired.setBounds(0, 0, size, size);
        drawRequiredOr.setBounds(0, 0, size, size);
        drawOpen.setBounds(0, 0, size, size);
        drawClose.setBounds(0, 0, size, size);

        title.setText(getTitle());
        title.setCompoundDrawablePadding(8);
        // MiddleColor must be a string Color.parseColor accepts, or it throws
        // IllegalArgumentException; GroupColor below has the same rule.
        title.setBackgroundColor(Color.parseColor(config.get("MiddleColor").toString()));

        // Restores the stored Visible flag, which defaults to true; checkCardState may change it
        // afterwards.
        setVisible(getVisible(null));

        if (hasGroup(null) || isGroup(null)) {
            group.setBackgroundColor(Color.parseColor(config.get("GroupColor").toString()));
            // Group cards hide their strip while closed and get an 8 dp left margin only while
            // closed; member cards always show the strip.
            group.setVisibility(isGroup(null) && !getIsOpen(null) ? View.GONE : View.VISIBLE);
            if (isGroup(null)) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)card.getLayoutParams();
                if (layoutParams != null)
                    layoutParams.leftMargin = Utils.dpToPx(getIsOpen(null) ? 0 : 8);
            }
        } else {
            group.setVisibility(View.GONE);
        }
        // The base card reports 0; DebtsViewHolder compares the value it gets back with its
        // document limit.
        return 0;
    }

    public void attach() {
    }

    public void detach() {
    }

    private Drawable getIconDrawable() {
        // Group cards show an expand or collapse arrow according to IsOpen; other cards show their
        // decoded icon, which may be null.
        return isGroup(null) ? (getIsOpen(null) ? drawClose : drawOpen) : drawIcon;
    }

    /**
     * Carries a running enabled flag through the cards in order. It turns false after an earlier
     * required card that is not skipped, not in a skipped group, and neither Filled nor Unlock.
     * Its value when the loop reaches this holder's own config decides the lock, and the cards
     * after it still feed ShowIfFilled, LockBy and UnlockBy. Example: a required Empty card
     * followed by an ungrouped card leaves the flag false at the second card, so that card is
     * drawn locked.
     */
    void checkCardState() {
        Object[] lockBy = getLockBy();
        Object[] unlockBy = getUnlockBy();
        int showIfFilled = getShowIfFilled(null);
        // Groups whose required cards were reached while still enabled; 0 stands for ungrouped
        // cards.
        Set<Integer> controls = new HashSet<>();
        controls.add(0);
        Set<Integer> unlocked = new HashSet<>();
        // Counts UnlockBy cards that are not yet Filled or skipped: with UnlockBy [5, 7] and only
        // card 5 Filled it ends at 1, and the card is locked.
        int unlockCount = unlockBy != null ? unlockBy.length : 0;
        boolean lockerFilled = false;
        // Latest group card seen; it is reset when an ungrouped non-group card is passed, so it
        // follows the group the iteration is currently in.
        Pair<Integer, NativeObject> locker = null;
        boolean enabled = true;
        for (NativeObject card: (Iterable<NativeObject>)cards) {
            int cardId = getCardId(card);
            CompletedState completed = getCompleted(card);
            int required = getRequiredType(card);
            if (enabled && required != 0 && (isGroup(card) || hasGroup(card)))
                controls.add(isGroup(card) ? cardId : getGroupId(card));

            // запрет на внесение данных
            int groupCard = getGroupId(card);
            if (isGroup(card))
                groupCard = cardId;
            // When the current card's group differs from the last group card, and that group card
            // is required and not skipped, the flag is recomputed: true only if the current group
            // is in controls and the last group card is Filled or Unlock.
            if (locker != null && locker.first != groupCard && getRequiredType(locker.second) != 0 && !getSkip(locker.second))
                enabled = controls.contains(groupCard) && (getCompleted(locker.second) == CompletedState.Filled || getCompleted(locker.second) == CompletedState.Unlock);

            if (enabled && required == 2)
                unlocked.add(getGroupId(card)); // при наличии обязательных карт в группе переход разрешается
            if (required == 2 && unlocked.contains(getGroupId(card)))  // необязательные карты в группе с разрешенным переходом
                enabled = true; // разрешаем переход
            if (isGroup(card))
                locker = new Pair<>(cardId, card);
            else if (!hasGroup(card))
                locker = null;

            // This holder's own card: Skip hides it, a card inside a group follows the group's
            // IsOpen and Visible, and any other card is shown.
            if (card.equals(config)) {
                if (getSkip(config))
                    setVisible(false);
                else if (locker != null && !isGroup(config))
                    setVisible(getIsOpen(locker.second) && getVisible(locker.second));
                else
                    setVisible(true);
                // Read-only cards never show the lock or required icons and hide their actions;
                // otherwise the fading overlay is drawn only for Empty cards.
                if (readOnly) {
                    title.setCompoundDrawables(getIconDrawable(), null, null, null);
                    hideActions(true);
                } else setEnabled(enabled, completed == CompletedState.Empty);
            } else {
                // This card is marked Skip until the card named by its ShowIfFilled is Filled;
                // read-only mode leaves Skip untouched.
                if (cardId == showIfFilled && !readOnly)
                    setSkip(completed != CompletedState.Filled);
                // Another card in Temp state that is not RequiredForUnlock locks this card, as
                // does any Filled card listed in LockBy.
                if (completed == CompletedState.Temp && !getRequiredForUnlock(card))
                    lockerFilled = true;
                if (unlockBy != null && ArrayUtils.contains(unlockBy, cardId) && (completed == CompletedState.Filled || getSkip(card)))
                    --unlockCount;
                if (lockBy != null && ArrayUtils.contains(lockBy, cardId) && completed == CompletedState.Filled)
                    lockerFilled = true;
                if (required != 0 && !isGroup(card) && !getSkip(card) && !((hasGroup(card) && locker != null && getSkip(locker.second))) &&
                        completed != CompletedState.Filled && completed != CompletedState.Unlock)
                    enabled = false;
            }
        }
        CompletedState completed = getCompleted(null);
        // Final lock from LockBy, UnlockBy and other Temp cards; these never lock a card that is
        // itself in Temp, and read-only cards keep the state set above.
        if (!readOnly && (lockerFilled || unlockCount > 0) && completed != CompletedState.Temp)
            setEnabled(false, completed == CompletedState.Empty);
    }

    /**
     * Stores the state for card, derives the state of card's group from its members, then recurses
     * on the group card so the change climbs through nested groups. A Filled RequiredType 2 member
     * of the same group, counting the new state for card itself, sets groupFilled, and the other
     * type 2 members are switched between Empty and Unlock to match.
     */
    public void setCompleted(NativeObject card, CompletedState state) {
        int groupId = getGroupId(card);
        int cardId = getCardId(card);
        NativeObject group = null;
        CompletedState forGroup = CompletedState.Empty;
        boolean groupFilled = false;
        boolean prevFound = false;

        for (NativeObject object: (Iterable<NativeObject>)cards) {
            if (getGroupId(object) == groupId && getRequiredType(object) == 2
                    && (card.equals(object) ? state : getCompleted(object)) == CompletedState.Filled)
                groupFilled = true;
        }
        // Uses the RequiredType of this holder's own config: an Empty state becomes Unlock when
        // that type is 2 and another type 2 member of the group is Filled.
        if (groupFilled && getRequiredType(null) == 2 && state == CompletedState.Empty)
            state = CompletedState.Unlock;
        setCompletedInternal(card, state);

        // Only the group card itself is remembered here. Because the loop can break early, the
        // group card is found only if it comes before the member that stops the loop.
        for (NativeObject object: (Iterable<NativeObject>)cards) {
            if (getCardId(object).equals(groupId)) {
                group = object;
                continue;
            }
            // Skips cards of other groups and skipped cards, except a skipped card whose
            // ShowIfFilled names card while card becomes Filled.
            if (groupId != getGroupId(object) ||
                    !(getShowIfFilled(object) == cardId && state == CompletedState.Filled) &&
                    getSkip(object))
                continue;
            int required = getRequiredType(object);

            // For type 2 members, Empty or Unlock follows groupFilled; otherwise the member's
            // state becomes the group's, and a Temp member stops the scan with Temp.
            if (required == 2) {
                if (getCompleted(object) == CompletedState.Empty && groupFilled)
                    setCompletedInternal(object, CompletedState.Unlock);
                else if (getCompleted(object) == CompletedState.Unlock && !groupFilled)
                    setCompletedInternal(object, CompletedState.Empty);
                else {
                    forGroup = getCompleted(object);
                    if (forGroup == CompletedState.Temp)
                        break;
                }
                prevFound = true;
                continue;
            }

            // Example: members A (type 1, Filled) and B (type 1, Empty) give forGroup Filled, then
            // Empty and a stop, so the group becomes Empty.
            if (required == 1) {    // все поля обязательны для заполнения
                forGroup = getCompleted(object);
                if (forGroup == CompletedState.Empty)
                    break;
                prevFound = true;
            } else {
                // Optional members set the group state only before any required member has been
                // seen, and only when their state is not Empty.
                if (!prevFound && getCompleted(object) != CompletedState.Empty)
                    forGroup = getCompleted(object);
            }

        }
        // Unlock is passed to the group as Filled.
        if (group != null)
            setCompleted(group, forGroup == CompletedState.Unlock ? CompletedState.Filled : forGroup);
    }

    /**
     * A Completed number outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    public CompletedState getCompleted(NativeObject card) {
        NativeObject object = ObjectUtils.defaultIfNull(card, config);
        return object.has("CardFilled", object) && (boolean)object.get("CardFilled", object)
                ? CompletedState.Filled : !object.has("Completed", object)
                ? CompletedState.Empty
                : CompletedState.values()[((Number)object.get("Completed")).intValue()];
    }

    /**
     * Stores Lock as the inverse of enabled and sets the right-hand title icon: the lock when
     * disabled, and nothing or a required marker when enabled.
     */
    public void setEnabled(boolean enabled, boolean alpha) {
        config.put("Lock", config, !enabled);
        Drawable drawable = drawLock;
        if (enabled) {
            CompletedState completed = getCompleted(null);
            int required = getRequiredType(null);
            drawable = null;
            // Because && binds tighter than ||, a Temp card always gets the marker, while an Empty
            // one gets it only if it is required or RequiredForUnlock; RequiredType 2 uses the
            // alternative marker.
            if ((required != 0 || getRequiredForUnlock(null)) && completed == CompletedState.Empty || completed == CompletedState.Temp)
                drawable = required == 2 ? drawRequiredOr : drawRequired;
        }
        title.setCompoundDrawables(getIconDrawable(), null, drawable, null);
        // View overlays need API 18; clearing first means repeated calls never stack layers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            card.getOverlay().clear();
            if (alpha && !enabled) {
                Display display = context.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                Drawable draw = new ColorDrawable(Color.argb(150, 255, 255, 255));
                // A square the size of the longer screen side covers the card in either
                // orientation: a 1080 x 1920 screen gives 1920 x 1920.
                draw.setBounds(0, 0, Math.max(size.x, size.y), Math.max(size.x, size.y));
                card.getOverlay().add(draw);
            }
        }
    }

    /**
     * A card flagged CardFilled is always stored as Filled, whatever state is passed.
     */
    public void setCompleted(CompletedState state) {
        boolean filled = config.has("CardFilled", config) && (boolean)config.get("CardFilled", config);
        if (filled)
            setCompleted(config, CompletedState.Filled);
        else
            setCompleted(config, state);
    }

    private void setCompletedInternal(NativeObject card, CompletedState state) {
        card.put("Completed", card, state.ordinal());
    }

    /**
     * As with the other getters, a null card means this holder's config.
     */
    public Integer getCardId(final NativeObject card) {
        return (Integer)ObjectUtils.defaultIfNull(card, config).get("CardId");
    }

    /**
     * Icon holds Base64 image bytes without line breaks; null when the field is absent.
     */
    public BitmapDrawable getIcon() {
        if (!config.has("Icon", config))
            return null;
        byte[] array = Base64.decode(config.get("Icon").toString(), Base64.NO_WRAP);
        Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
        return new BitmapDrawable(null, bitmap);
    }

    public int getDocumentType() {
        // Parsed from the value's string form, so it must print as a plain integer.
        return Integer.parseInt(config.get("DocumentType").toString());
    }

    /**
     * Ids of cards that lock this card once any of them is Filled; null when absent.
     */
    public Object[] getLockBy() {
        if (config.has("LockBy", config))
            return ((NativeArray)config.get("LockBy")).toArray();
        return null;
    }

    /**
     * Ids of cards that must all be Filled or skipped before this card unlocks; null when absent.
     */
    public Object[] getUnlockBy() {
        if (config.has("UnlockBy", config))
            return ((NativeArray)config.get("UnlockBy")).toArray();
        return null;
    }

    public String getCardLayoutName() {
        return (String)config.get("CardLayoutName");
    }

    public String getTitle() {
        // Cards marked filled from the engineer menu get a prefix: Title "Debts" shows as "[F]
        // Debts".
        return   new StringBuilder().append(config.has("CardFilled", config) && (boolean)config.get("CardFilled", config) ? "[F] " : "").append(config.get("Title")).append("").toString();
    }

    public NativeObject getAdditionalFields() {
        return (NativeObject)config.get("AdditionalFields");
    }

    public String getDescription() {
        return  config.has("Description", config) && config.get("Description") != null ?
                config.get("Description").toString() : null;
    }

    public String getCreateButtonText(String def) {
        // CreateButtonText, or def when it is absent or null, is a format string that receives
        // Title: "New %s" with Title "Debts" gives "New Debts".
        return String.format(config.has("CreateButtonText", config) && config.get("CreateButtonText") != null ?
                config.get("CreateButtonText").toString() : def, config.get("Title"));
    }

    public int getDocumentsCountLimit() {
        // 0 when absent; DebtsViewHolder reads 0 as no limit.
        return config.has("DocumentsCountLimit", config) ? (Integer)config.get("DocumentsCountLimit") : 0;
    }

    /**
     * checkCardState and setCompleted treat 0 as optional, 1 as required, and 2 as a member whose
     * group counts as filled once any type 2 member is Filled.
     */
    public int getRequiredType(final NativeObject card) {
        NativeObject object = ObjectUtils.defaultIfNull(card, config);
        return object.has("RequiredType", object) ? (Integer)object.get("RequiredType") : 0;
    }

    public boolean getIsOpen(final NativeObject card) {
        NativeObject object = ObjectUtils.defaultIfNull(card, config);
        return object.has("IsOpen", object) ? (boolean)object.get("IsOpen") : false;
    }

    public void toggleIsOpen() {
        config.put("IsOpen", config, !getIsOpen(config));
    }

    public boolean isGroup(final NativeObject card) {
        return ObjectUtils.defaultIfNull(card, config).get("CardViewHolder").equals("GroupViewHolder");
    }

    public boolean hasGroup(final NativeObject card) {
        // A missing GroupId or GroupId 0 means the card belongs to no group.
        return getGroupId(ObjectUtils.defaultIfNull(card, config)) != 0;
    }

    public boolean getRequiredForUnlock(final NativeObject card) {
        NativeObject object = ObjectUtils.defaultIfNull(card, config);
        return object.has("RequiredForUnlock", object) && (boolean)object.get("RequiredForUnlock");
    }

    /**
     * Reads the flag that setEnabled writes.
     */
    public boolean getLock() {
        return config.has("Lock", config) && (boolean)config.get("Lock");
    }

    public boolean getRequiredFillAll() {
        return config.has("RequiredFillAll", config) && (boolean)config.get("RequiredFillAll");
    }

    public boolean getAllowMany() {
        return config.has("AllowMany", config) && (boolean)config.get("AllowMany");
    }

    public boolean getDisableComment() {
        return config.has("DisableComment", config) && (boolean)config.get("DisableComment");
    }

    public int getShowIfFilled(final NativeObject card) {
        NativeObject object = ObjectUtils.defaultIfNull(card, config);
        return object.has("ShowIfFilled", object) ? (Integer)object.get("ShowIfFilled") : 0;
    }

    public int getGroupId(final NativeObject card) {
        NativeObject object = ObjectUtils.defaultIfNull(card, config);
        return object.has("GroupId", object) ? (Integer)object.get("GroupId") : 0;
    }

    /**
     * Does nothing here; DebtsViewHolder overrides it to hide its create button.
     */
    public void hideActions(boolean hideActions) {
    }

    public DynamicView getJsonLayout() throws Exception {
        return Utils.getLayout(getCardLayoutName());
    }

    public boolean getVisible(final NativeObject card) {
        NativeObject object = ObjectUtils.defaultIfNull(card, config);
        return object.has("Visible", object) ? (boolean)object.get("Visible") : true;
    }

    /**
     * Hidden cards get zero size and zero margins as well as GONE, so they take no space in the
     * list; visible ones get 4 dp vertical margins.
     */
    public void setVisible(boolean visible) {
        config.put("Visible", config, visible);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)card.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = visible ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
            layoutParams.height = visible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            layoutParams.topMargin = layoutParams.bottomMargin = Utils.dpToPx(visible ? 4 : 0);
        }
        itemView.setVisibility(visible ? View.VISIBLE : View.GONE);
        card.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean getSkip(NativeObject card) {
        NativeObject object = ObjectUtils.defaultIfNull(card, config);
        return object.has("Skip", object) && (boolean)object.get("Skip");
    }

    /**
     * Only stores the flag; checkCardState turns it into visibility on its next pass.
     */
    public void setSkip(boolean value) {
        config.put("Skip", config, value);
    }

    /**
     * Notifies the script proxy first, then rebinds every holder and publishes the card array to
     * the activity again.
     */
    public void reload() {
        context.getScriptProxy().dataUpdated();
        context.getAdapter().notifyDataSetChanged();
        context.setWorkflowStructure(cards);
    }

    /**
     * Clears the lock overlay so a reused holder does not show the fade of the card it showed
     * before.
     */
    public void recycle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            card.getOverlay().clear();
    }
}
