/*
 * Pairs a ModelInfo built from a byte-array supplier with a way to create a DspDetector for it.
 * The concrete model sets a default modelUuid unless the info already holds one, and the tagged
 * factory also stores a tag entry. Equality and hash follow the ModelInfo.
 */
package com.samsung.android.wakeup;

import com.samsung.android.voicewakeup.soundtrigger.ModelInfo;

import java.util.function.Supplier;

public interface DspModel {
    static DspModel from(Supplier<byte[]> factory) {
        return new ConcreteDspModel(factory);
    }

    static DspModel from(Supplier<byte[]> factory, String tag) {
        final ConcreteDspModel concreteDspModel = new ConcreteDspModel(factory);
        // Written after construction, so the tag is added alongside the default modelUuid.
        concreteDspModel.mModelInfo.put("tag", tag);
        return concreteDspModel;
    }

    ModelInfo getModel();

    DspDetector create();

    class ConcreteDspModel implements DspModel {
        private static final String TAG = "ConcreteDipModel";

        private final ModelInfo mModelInfo;

        public ConcreteDspModel(Supplier<byte[]> factory) {
            mModelInfo = new ModelInfo(factory);
            mModelInfo.putIfAbsent("modelUuid", "00000000-0000-0407-0000-000000000407");
        }

        @Override
        public ModelInfo getModel() {
            return mModelInfo;
        }

        @Override
        public DspDetector create() {
            return new DspDetector(this);
        }

        @Override
        public int hashCode() {
            return mModelInfo.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj instanceof DspModel) {
                // Any DspModel with an equal ModelInfo matches, including a DspDetector that wraps
                // one.
                return getModel().equals(((DspModel) obj).getModel());
            }
            return super.equals(obj);
        }

        @Override
        public String toString() {
            // Shows both the info-based hash and the identity hash, since equal models share the
            // first.
            return "Model(" + mModelInfo + ")@"
                    + Integer.toHexString(hashCode())
                    + "@"+ Integer.toHexString(super.hashCode());
        }
    }
}
