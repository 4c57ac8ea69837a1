/*
 * Counts the entries of the event's "Attachments" JSON array and writes that count, as a string,
 * into the row's NO_OF_ATTACHMENTS column. If the key is missing or is not an array, it prints the
 * stack trace and returns false, leaving the row unchanged.
 */
package com.zennera.datasecurityplus.endpoint.object.eventvariables;

import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.objects.eventvariables.DefaultEventVariableProcessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentCountProcessor extends DefaultEventVariableProcessor {

    public AttachmentCountProcessor(Row dspEventRow) {
        super(dspEventRow);
    }

    @Override
    public boolean processEventVariables(Row dspEventRow, JSONObject eventVarJSONObject) {
        try {
            String no_of_attach = "0";
            JSONArray attachmentArray = eventVarJSONObject.getJSONArray("Attachments");
            no_of_attach = String.valueOf(attachmentArray.length());
            dspEventRow.set("NO_OF_ATTACHMENTS", no_of_attach);
            return Boolean.TRUE;
        } catch (JSONException ex) {
            ex.printStackTrace();
            return Boolean.FALSE;
        } 
    }

}
