/*
 * Package-private holder for a device's supported PDL types, server ports and model name, filled
 * by create() or by a Device's fetch methods. PDLType converts between its constants and lowercase
 * names or declaration positions.
 */
package com.velralio.mobilesdk;

import java.util.ArrayList;
import java.util.List;

class ExtendedInfo {

    enum PDLType {
        PDF("pdf"),
        RPCS("rpcs"),
        PCL6("pcl6"),
        RPCSR("rpcsr"),
        DDST("ddst");

        String getName() {
            return mName;
        }

        /**
         * Case-sensitive exact match: "pdf" gives PDF, while "PDF", an unknown name or null gives
         * null.
         */
        static PDLType nameOf(String name) {
            PDLType pdlType = null;

            for (PDLType value : PDLType.values()) {
                if (value.getName().equals(name)) {
                    pdlType = value;
                    break;
                }
            }

            return pdlType;
        }

        /**
         * Matches the declaration position, from PDF = 0 to DDST = 4; any other value gives null.
         * Reordering the constants changes this mapping.
         */
        static PDLType ordinalOf(long ordinal) {
            PDLType pdlType = null;

            for (PDLType value : PDLType.values()) {
                if (value.ordinal() == ordinal) {
                    pdlType = value;
                    break;
                }
            }

            return pdlType;
        }

        private String mName;

        private PDLType(String name) {
            mName = name;
        }
    }

    List<PDLType> getSupportedPDLTypeList() {
        return mSupportedPDLTypeList;
    }

    /**
     * Builds a new list on each call; the for-each throws NullPointerException if the type list
     * was never set.
     */
    List<String> getSupportedPDLStringList() {
        List<String> pdlStringList = new ArrayList<>();
        for (PDLType pdlType : mSupportedPDLTypeList) {
            pdlStringList.add(pdlType.getName());
        }
        return pdlStringList;
    }

    void setSupportedPDLTypeList(List<PDLType> supportedPDLTypeList) {
        mSupportedPDLTypeList = supportedPDLTypeList;
    }

    List<Integer> getServerPortList() {
        return mServerPortList;
    }

    void setServerPortList(List<Integer> serverPortList) {
        mServerPortList = serverPortList;
    }

    String getModelName() {
        return mModelName;
    }

    void setModelName(String modelName) {
        mModelName = modelName;
    }

    private List<PDLType> mSupportedPDLTypeList;
    private List<Integer> mServerPortList;
    private String mModelName;
}
