/*
 * Represents an activity that start, stop, cancel and createAction hand, together with a callback
 * or name, to the service. getObject builds the nested map that describes it: a definition only
 * when a name is set, and a state only when proficiency or attributes exist. Lombok supplies
 * accessors and equality over this class's own fields.
 */
package com.dorberen.platform.sdk;

import com.dorberen.platform.sdk.util.SDKUtil;

import java.util.HashMap;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ZZActivity extends ZZObject {

	/**
	 * Public verb URIs for start, complete and cancel; nothing in this class reads them.
	 */
	public static final String START_VERB = "http://activitystrea.ms/schema/1.0/start";
	public static final String COMPLETE_VERB = "http://activitystrea.ms/schema/1.0/complete";
	public static final String CANCEL_VERB = "http://activitystrea.ms/schema/1.0/cancel";

	private ZZUser user;
	private String name;
	private String groupCode;
	private Integer proficiency;
	private Integer count;
	private String assignmentId;

    public ZZActivity(Dorberen service, String uuid) {
        super(service, uuid);
    }

	public void start(ZZCallback callback){
		this.service.startActivity(this, callback);
	}

	public void stop(ZZCallback callback){
		this.service.stopActivity(this, callback);
	}

	public void cancel(ZZCallback callback){
		this.service.cancelActivity(this, callback);
	}

	/**
	 * The service builds the action for this activity, so the action is tied to the activity that
	 * created it.
	 */
	public ZZAction createAction(String name){
		return this.service.createAction(this, name);
	}

    public HashMap<String,Object> getObject(){
        HashMap<String,Object> activityMessage = new HashMap<>();
        // The definition, including count, is skipped entirely when SDKUtil.isEmpty reports the
        // name as empty.
        if(!SDKUtil.isEmpty(this.name)) {
            HashMap<String, String> activityDefinition = new HashMap<>();
            activityDefinition.put("type", this.name);
			if(count != null){
				// The definition map holds strings, so a count of 5 is stored as "5", while
				// proficiency stays an Integer in state.
				activityDefinition.put("count", String.valueOf(count));
			}
            activityMessage.put("definition", activityDefinition);
        }

        HashMap<String,Object> activityState = new HashMap<>();
        boolean haveState = false;
        if(this.proficiency != null){
            activityState.put("proficiency",this.proficiency);
            haveState = true;
        }

        // State works as in ZZAction: proficiency 2 plus one attribute gives both keys, and
        // neither gives no state entry.
        if(this.getAttributes().size() > 0){
            activityState.put("attributes",this.getAttributes());
            haveState = true;
        }

        if(haveState){
            activityMessage.put("state",activityState);
        }

        return activityMessage;
    }

	/**
	 * Restricts equality to ZZActivity instances, matching the Lombok-generated equals.
	 */
	@Override
	public boolean canEqual(Object other){
		return other instanceof ZZActivity;
	}
}
