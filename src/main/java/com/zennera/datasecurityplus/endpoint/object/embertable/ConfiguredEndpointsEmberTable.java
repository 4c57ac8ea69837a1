/*
 * Passes both the page request and the count request straight to EndpointDevicesHandler, which
 * does all querying; the table keeps no per-request state, so getData and getCount can be called
 * in any order.
 */
package com.zennera.datasecurityplus.endpoint.object.embertable;

import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointDevicesHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfiguredEndpointsEmberTable implements DefaultEmberTable {

	private static volatile ConfiguredEndpointsEmberTable instance = null;

	public static ConfiguredEndpointsEmberTable getInstance(){

		if(instance == null){
			synchronized (ConfiguredEndpointsEmberTable.class){
				if(instance == null){
					instance = new ConfiguredEndpointsEmberTable();
				}
			}
		}
		return instance;
	}

	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable embertable) throws Exception
	{
		return EndpointDevicesHandler.getInstance().getConfiguredEndpoints(embertable);
	}

	@Override
	public int getCount(EmberTable embertable) throws Exception {
		return EndpointDevicesHandler.getInstance().getConfiguredEndpointsCount(embertable);
	}
}
