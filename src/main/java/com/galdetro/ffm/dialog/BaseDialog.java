/*
 * Bottom-sheet base that keeps a Rhino NativeObject model across fragment recreation and reports
 * results to the host activity. setModel serializes the model with Rhino's scriptable
 * serialization into the "model" entry of the fragment arguments. getModel reads those bytes back
 * once, against the host activity's script proxy, and caches the result. onAttach captures the
 * host as the listener, and callDialogResult forwards this fragment's tag, a result string and the
 * cached model to it. Subclasses supply show.
 */
package com.galdetro.ffm.dialog;

import android.content.Context;
import android.os.Bundle;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galdetro.ffm.BaseActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.serialize.ScriptableInputStream;
import org.mozilla.javascript.serialize.ScriptableOutputStream;

public abstract class BaseDialog extends BottomSheetDialogFragment {

    /**
     * Cached model. getModel fills it from the arguments, and setModel fills it directly only when
     * serialization fails.
     */
    protected NativeObject model;
    /**
     * Set in onAttach. callDialogResult fails if the fragment was never attached.
     */
    protected BaseDialogListener mListener;

    /**
     * The tag lets one host listener tell its dialogs apart. The field is passed rather than
     * getModel(), so it is null unless getModel or a failed setModel filled it first.
     */
    public void callDialogResult(String result) {
        mListener.onDialogResult(getTag(), result, model);
    }

    /**
     * Replaces any previous arguments with a new one-entry bundle. A successful write leaves the
     * model field unchanged, so the object comes back only through getModel.
     */
    public void setModel(NativeObject model) {
        Bundle args = new Bundle(1);

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            try {
                // The model's parent scope is handed to the stream so that standard objects
                // reachable from it are written as references, which ScriptableInputStream
                // resolves against its own scope when reading.
                ScriptableOutputStream oos = new ScriptableOutputStream ( byteStream, model.getParentScope() );
                try {
                    oos.writeObject(model);
                }

                catch (Throwable throwable) {
                    // On a write failure the stream is still closed, any close error is attached
                    // as suppressed, and the original error goes on to the outer handlers.
                    try {
                        oos.close();
                    }

                    catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }

                    throw throwable;
                }

                oos.close();
                // The bytes are taken only after close, so anything the object stream buffered has
                // reached byteStream.
                args.putByteArray("model", byteStream.toByteArray());
            }

            catch (Throwable throwable) {
                try {
                    byteStream.close();
                }

                catch (Throwable throwable1) {
                    throwable.addSuppressed(throwable1);
                }

                throw throwable;
            }

            byteStream.close();
        }
        catch (Exception e) {
            // Failures are only logged. The arguments are still set, but without "model", so
            // getModel returns the model itself and cannot rebuild it if the fragment is
            // recreated.
            e.printStackTrace();
            this.model = model;
        }

        this.setArguments(args);
    }

    /**
     * Deserializes only while the field is null, so later calls return the same object. A failed
     * read is only logged and null is returned. The fragment must be attached to a BaseActivity.
     */
    public NativeObject getModel() {
        if (model == null) {
            byte[] data = getArguments().getByteArray("model");

            try {
                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);

                try {
                    // The activity's script proxy is the scope that resolves the references
                    // written by setModel.
                    ObjectInputStream ois = new ScriptableInputStream(byteInputStream, ((BaseActivity)getActivity()).getScriptProxy());
                    try {
                        model = (NativeObject) ois.readObject();
                    }
                    catch (Throwable throwable) {
                        try {
                            ois.close();
                        } catch (Throwable throwable1) {
                            throwable.addSuppressed(throwable1);
                        }

                        throw throwable;
                    }

                    ois.close();
                } catch (Throwable throwable) {
                    try {
                        byteInputStream.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                    throw throwable;
                }

                byteInputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return model;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host context must implement BaseDialogListener. Otherwise attaching fails with a
            // message that names the context.
            this.mListener = (BaseDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement BaseDialogListener");
        }
    }

    public abstract void show(BaseActivity context);

    public interface BaseDialogListener {
        void onDialogResult(String tag, String result, NativeObject model);
    }

}
