/*
 * A dialog page for choosing the price applied to a product in the model. The user can pick the
 * model's own price, another price list, or a typed custom price with or without VAT, and can
 * optionally set a unique discount and discount type. mode, read from preferences, is a bit set: 1
 * loads further price names, 2 adds a trailing custom entry and makes the price fields editable,
 * and 4 shows the discount fields. bind fills the views and restores the last choice from
 * PriceOwn. The spinner listener and text watchers keep both price fields and new_price_own in
 * step, and onPositive writes everything back to the model and reports "price".
 */
package com.galdetro.ffm.dialog;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.button.MaterialButton;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.DecimalDigitsInputFilter;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.database.DictionaryTable;
import com.galdetro.ffm.database.PriceTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.NativeObject;

public class ChangePricePage extends DialogPage {

    /**
     * Bits 1, 2 and 4 are tested separately, so any combination is possible.
     */
    private int mode;
    /**
     * The PriceOwn value written on confirm. "0" means the model's own price, "1$price$id$name"
     * means another price list, and "2$net" means a custom price without VAT.
     */
    private String new_price_own;

    /**
     * Cleared while quietTextChange fills both fields, so the watchers neither jump to the custom
     * entry nor overwrite new_price_own.
     */
    private boolean canChange = true;

    @BindView(R.id.spinnerPrice) Spinner spinnerPrice;
    @BindView(R.id.editTextPrice) EditText editTextPrice;
    @BindView(R.id.editTextPriceVAT) EditText editTextPriceVAT;
    @BindView(R.id.editTextDiscountUnique) EditText editTextDiscountUnique;
    @BindView(R.id.spinnerDiscountType) Spinner spinnerDiscountType;

    @BindView(R.id.editTextPriceTitle) TextView editTextPriceTitle;
    @BindView(R.id.editTextPriceVATTitle) TextView editTextPriceVATTitle;
    @BindView(R.id.editTextDiscountUniqueTitle) TextView editTextDiscountUniqueTitle;
    @BindView(R.id.editTextDiscountTypeTitle) TextView editTextDiscountTypeTitle;

    @BindView(R.id.positive) MaterialButton positive;

    public ChangePricePage(BaseDialog dialog, View view) {
        super(dialog, view);
        ButterKnife.bind(this, view);
        mode = Preferences.Current.getCustomPrice();
    }

    /**
     * Shows the price as given in the plain field and with VAT added in the VAT field.
     */
    public void quietTextChange(String price) {
        canChange = false;
        editTextPrice.setText(getPriceText(price, null));
        editTextPriceVAT.setText(getPriceText(price, true));
        canChange = true;
    }

    /**
     * With isVAT null the value only gets formatted, true adds VAT and false removes it. At a 20
     * rate, "100" with true gives 120.0, shown as "120", and "120" with false gives 100. Other
     * values use the currency precision: 12.5 at precision 2 becomes "12.50", then "12.5". A comma
     * from the locale becomes a dot, and trailing zeros and then a bare dot are stripped. Text
     * that is not a number throws NumberFormatException.
     */
    public String getPriceText(String price, Boolean isVAT) {
        Double f = Double.parseDouble(price);
        if (isVAT != null)
            if (isVAT)
                f = f + f * Preferences.Current.getVATRate() / 100;
            else
                f = f / (Preferences.Current.getVATRate() + 100) * 100;

        if (f % 1 == 0)
            return String.valueOf(f.intValue());
        String r = StringUtils.stripEnd(String.format("%." + Preferences.Current.getCurrencyPrecision() + "f", f).replace(",", "."), "0");
        if (r.charAt(r.length() - 1) == '.')
            return r.substring(0, r.length() - 1);
        return r;
    }

    @OnClick(R.id.positive)
    public void onPositive() {
        // Discount values are read only when bit 4 shows their fields.
        if ((mode & 4) == 4) {
            Editable du = editTextDiscountUnique.getText();
            if (du.length() > 0) {
                Float duf = Float.parseFloat(du.toString());
                // A value over 100 shows a toast and returns before anything is written, so the
                // dialog stays open. An empty field removes the key.
                if (duf > 100) {
                    Toast.makeText(context, R.string.MTK_ChangePricePage_DiscountUnique_Limit, Toast.LENGTH_LONG).show();
                    return;
                }
                model.put("DiscountUnique", model, duf);
            } else
                model.delete("DiscountUnique");

            DictionaryTable.DictionaryItem d = (DictionaryTable.DictionaryItem) spinnerDiscountType.getSelectedItem();
            // The "not selected" placeholder has a null idInt, and a hidden spinner with no
            // adapter returns no item. In both cases both discount-type keys are removed.
            if (d != null && d.idInt != null) {
                model.put("DiscountType", model, d.idInt);
                model.put("DiscountTypeName", model, d.value);
            } else {
                model.delete("DiscountType");
                model.delete("DiscountTypeName");
            }
        }

        // Written on every confirm, even when the choice did not change.
        model.put("PriceOwn", model, new_price_own);

        dialog.callDialogResult("price");
        dialog.dismiss();
    }

    @Override
    public void bind(NativeObject object) {
        // Reads the model field that DialogPage set, not the parameter. The model must hold Price,
        // PriceName, PriceID and ProductID.
        final Double price = Double.parseDouble(model.get("Price").toString());
        final String price_name = model.get("PriceName").toString();
        final String price_id = model.get("PriceID").toString();
        final String product_id = model.get("ProductID").toString();
        // A missing PriceOwn is treated as "0", the model's own price.
        final String price_own = model.get("PriceOwn") != null ? model.get("PriceOwn").toString() : "0";
        new_price_own = price_own;

        List<PriceTable.PriceName> priceNames = new ArrayList<>();
        // Marked, so the spinner shows it with an asterisk.
        priceNames.add(new PriceTable.PriceName(price_id, price_name, true));

        if ((mode & 1) == 1)
            priceNames = PriceTable.loadPriceNames(price_id, product_id);

        // The custom entry has a null id and must stay last, because isEnabled, both watchers and
        // the restore code at the end of bind all address it as count - 1.
        if ((mode & 2) == 2)
            priceNames.add(new PriceTable.PriceName(null, context.getString(R.string.MTK_ChangePriceDialog_onCreateDialog_PriceName), false));

        final ArrayAdapter<PriceTable.PriceName> priceNamesAdapter = new ArrayAdapter<PriceTable.PriceName>(this.context, android.R.layout.simple_spinner_item, priceNames) {
            @Override
            public boolean isEnabled(int position) {
                // Makes the custom entry unselectable from the list. It is reached only by typing
                // a price or by code.
                return !((mode & 2) == 2 && (getCount() - 1 == position)); // Disable last value
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView p = (TextView) super.getView(position, convertView, parent);
                // The asterisk is added in getView only, so it shows in the closed spinner but not
                // in the drop-down.
                if (getItem(position).mark)
                    p.setText(p.getText() + " *");
                return p;
            }
        };
        priceNamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPrice.setAdapter(priceNamesAdapter);

        spinnerPrice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PriceTable.PriceName priceName = (PriceTable.PriceName) parent.getItemAtPosition(position);

                // The model's own price resets new_price_own to "0". Other entries, except the
                // custom one, fetch their price from Prices and record it as "1$price$id$name".
                // Selecting the custom entry changes nothing here, because the watchers have
                // already recorded the typed value.
                if (price_id.equals(priceName.id)) {
                    positive.setEnabled(true);
                    new_price_own = "0";
                    quietTextChange(price.toString());
                } else if ((mode & 2) != 2 || parent.getCount() - 1 != position) {
                    String p = Database.oneString("SELECT Price FROM Prices WHERE ProductID = ? AND PriceName = ?", product_id, priceName);
                    quietTextChange(p);
                    positive.setEnabled(true);
                    new_price_own = "1$" + p + "$" + priceName.id + "$" + priceName.name;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // With a VAT rate of 0, the VAT field is hidden and the plain field takes the plain price
        // title.
        if (Preferences.Current.getVATRate() == 0) {
            editTextPriceVAT.setVisibility(View.GONE);
            editTextPriceVATTitle.setVisibility(View.GONE);
            editTextPriceTitle.setText(R.string.MTK_change_price_PriceValue);
        } else {
            editTextPriceVAT.setVisibility(View.VISIBLE);
            editTextPriceVATTitle.setVisibility(View.VISIBLE);
        }

        if ((mode & 2) == 2) {
            // Price without vat
            editTextPrice.setClickable(true);
            // Each field mirrors into the other only while it has focus. The mirrored setText
            // fires the other watcher without focus, so the update does not bounce back. A user
            // edit, with canChange set, selects the custom entry and records the typed net text.
            editTextPrice.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        if (editTextPrice.hasFocus())
                            editTextPriceVAT.setText(getPriceText(s.toString(), true));
                        positive.setEnabled(true);
                    } else {
                        if (editTextPrice.hasFocus())
                            editTextPriceVAT.setText("");
                        positive.setEnabled(false);
                    }

                    if (canChange) {
                        spinnerPrice.setSelection(priceNamesAdapter.getCount() - 1);
                        new_price_own = "2$" + s;
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
            // Accepts digits and one decimal point, and a lone "." becomes "0.". With "12.34" in
            // the field, typing 5 at the end makes "12.345". That gives three decimals, and dstart
            // 5 is past the point at 2, so the key is dropped.
            editTextPrice.setKeyListener(new DigitsKeyListener(false, true) {
                int afterDecimal = 2;

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    String temp = editTextPrice.getText() + source.toString();
                    int decimal = temp.indexOf(".");

                    if (temp.equals("."))
                        return "0.";

                    if (decimal >= 0)
                        if (temp.substring(decimal + 1).length() > afterDecimal && dstart > decimal)
                            return "";

                    return super.filter(source, start, end, dest, dstart, dend);
                }
            });

            // Price with vat
            editTextPriceVAT.setClickable(true);
            editTextPriceVAT.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        if (editTextPriceVAT.hasFocus())
                            editTextPrice.setText(getPriceText(s.toString(), false));
                        positive.setEnabled(true);

                        if (canChange) {
                            spinnerPrice.setSelection(priceNamesAdapter.getCount() - 1);
                            // The VAT field's text is converted back to net, so new_price_own
                            // always holds a price without VAT.
                            new_price_own = "2$" + getPriceText(s.toString(), false);
                        }
                    } else {
                        if (editTextPriceVAT.hasFocus())
                            editTextPrice.setText("");
                        positive.setEnabled(false);
                        if (canChange) {
                            spinnerPrice.setSelection(priceNamesAdapter.getCount() - 1);
                            // Clearing the VAT field records the custom entry with no price, and
                            // confirm is disabled.
                            new_price_own = "2$";
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
            editTextPriceVAT.setKeyListener(new DigitsKeyListener(false, true) {
                int afterDecimal = 2;

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    String temp = editTextPriceVAT.getText() + source.toString();
                    int decimal = temp.indexOf(".");

                    if (temp.equals("."))
                        return "0.";

                    if (decimal >= 0)
                        if (temp.substring(decimal + 1).length() > afterDecimal && dstart > decimal)
                            return "";

                    return super.filter(source, start, end, dest, dstart, dend);
                }
            });
        } else {
            // A null key listener makes both fields read-only, so only the spinner can change the
            // price.
            editTextPrice.setClickable(false);
            editTextPrice.setKeyListener(null);
            editTextPriceVAT.setClickable(false);
            editTextPriceVAT.setKeyListener(null);
        }

        if ((mode & 4) == 4) {
            editTextDiscountUniqueTitle.setVisibility(View.VISIBLE);
            editTextDiscountUnique.setKeyListener(new DigitsKeyListener(false, true));
            editTextDiscountUnique.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
            editTextDiscountUnique.setVisibility(View.VISIBLE);

            // An existing unique discount is shown formatted, so editing keeps the earlier value.
            if (model.has("DiscountUnique", model))
                editTextDiscountUnique.setText(Utils.formatNumber((Number) model.get("DiscountUnique")));

            List<DictionaryTable.DictionaryItem> discountTypes = DictionaryTable.loadByType("DiscountType");
            if (discountTypes.size() > 0) {
                // The placeholder goes in at position 0 only when there are discount types. With
                // none, the spinner and its title stay hidden.
                discountTypes.add(0, new DictionaryTable.DictionaryItem(null, context.getString(R.string.MTK_ChangePricePage_Discount_NotSelected), 0, false));
                spinnerDiscountType.setVisibility(View.VISIBLE);
                editTextDiscountTypeTitle.setVisibility(View.VISIBLE);
                ArrayAdapter<DictionaryTable.DictionaryItem> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, discountTypes);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerDiscountType.setAdapter(adapter);

                // With no saved type, the first item flagged isDefault is selected. If none is
                // flagged, the spinner stays on the placeholder. A saved type is found by its id.
                if (!model.has("DiscountType", model)) {
                    for (DictionaryTable.DictionaryItem i : discountTypes)
                        if (i.isDefault) {
                            spinnerDiscountType.setSelection(adapter.getPosition(i));
                            break;
                        }
                } else {
                    DictionaryTable.DictionaryItem i = DictionaryTable.findById(((Number) model.get("DiscountType", model)).intValue(), discountTypes);
                    spinnerDiscountType.setSelection(adapter.getPosition(i));
                }
            } else {
                spinnerDiscountType.setVisibility(View.GONE);
                editTextDiscountTypeTitle.setVisibility(View.GONE);
            }
        } else {
            editTextDiscountUniqueTitle.setVisibility(View.GONE);
            editTextDiscountUnique.setVisibility(View.GONE);
            spinnerDiscountType.setVisibility(View.GONE);
            editTextDiscountTypeTitle.setVisibility(View.GONE);
        }

        // Restores the last choice. Empty or "0" selects the model's own price. "1$12.5$7$Retail"
        // splits into ["1","12.5","7","Retail"] and selects the entry with id 7 if it is listed. A
        // "2$" value, or a price list that is no longer listed, shows prices[1] in both fields and
        // selects the last entry.
        if (StringUtils.isEmpty(price_own))
            spinnerPrice.setSelection(priceNamesAdapter.getPosition(new PriceTable.PriceName(price_id)));
        else {
            String[] prices = price_own.split("[$]");
            if (prices[0].equals("0"))
                spinnerPrice.setSelection(priceNamesAdapter.getPosition(new PriceTable.PriceName(price_id)));
            else {
                int pos = -1;

                if (prices[0].equals("1")) {
                    String pid = prices[2];
                    pos = priceNamesAdapter.getPosition(new PriceTable.PriceName(pid));
                }

                if (pos != -1)
                    spinnerPrice.setSelection(pos);
                else {
                    editTextPrice.setText(getPriceText(prices[1], null));
                    editTextPriceVAT.setText(getPriceText(prices[1], true));
                    spinnerPrice.setSelection(priceNamesAdapter.getCount() - 1);
                }
            }
        }
    }
}
