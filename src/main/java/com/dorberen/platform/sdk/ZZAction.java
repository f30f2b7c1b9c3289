/*
 * Describes one action inside an activity. Fluent setters each return this, so calls chain before
 * save passes the object to the service's saveAction. getTincanAction turns the set fields into a
 * nested map: a definition keyed by name, optional scalar entries, and a state entry built from
 * proficiency and the inherited attributes. Lombok generates accessors and equality.
 */
package com.dorberen.platform.sdk;

import java.util.HashMap;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper false, equals and hashCode compare only the fields declared here, not inherited
 * ones.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ZZAction extends ZZObject{
    private ZZActivity activity;
    private String name;
    private Boolean correct;
    private Float score;
    private Long duration;
    private Integer proficiency;
    private Integer attempts;
    private String response;

    public ZZAction(Dorberen service, String uuid) {
        super(service, uuid);
    }

    /**
     * The field is a nullable Boolean, so it stays null, and out of the map, until this or the
     * generated setter runs.
     */
    public ZZAction correct(boolean correct){
        this.correct = correct;
        return this;
    }

    public ZZAction score(Float score){
        this.score = score;
        return this;
    }

    public ZZAction duration(Long duration){
        this.duration = duration;
        return this;
    }

    public ZZAction attempts(Integer attempts){
        this.attempts = attempts;
        return this;
    }

    public ZZAction proficiency(Integer proficiency){
        this.proficiency = proficiency;
        return this;
    }

    public ZZAction response(String response){
        this.response = response;
        return this;
    }

    public void save(ZZCallback callback){
        this.service.saveAction(this,callback);
    }


    public HashMap<String,Object> getTincanAction(){
        HashMap<String,Object> actionItem = new HashMap<>();
        HashMap<String,Object> actionDefinition = new HashMap<>();
        // The type entry is always added, even when name is null.
        actionDefinition.put("type",this.name);
        actionItem.put("definition",actionDefinition);

        // Each optional value is added only when non-null, so unset fields are absent keys rather
        // than null values.
        if(this.score != null){
            actionItem.put("score",this.score);
        }

        if(this.duration != null){
            actionItem.put("duration",this.duration);
        }

        if(this.attempts != null){
            actionItem.put("attempts",this.attempts);
        }

        if(this.correct != null){
            actionItem.put("correct",this.correct);
        }

        if(this.response != null){
            actionItem.put("response",this.response);
        }


        HashMap<String,Object> activityState = new HashMap<>();
        boolean haveState = false;
        if(this.proficiency != null){
            activityState.put("proficiency",this.proficiency);
            haveState = true;
        }

        // With proficiency 3 and no attributes, state becomes {proficiency=3}; with neither, no
        // state key is added.
        if(this.getAttributes().size() > 0){
            activityState.put("attributes",this.getAttributes());
            haveState = true;
        }

        if(haveState){
            actionItem.put("state",activityState);
        }

        return actionItem;
    }

    /**
     * Makes equality hold only when the other object is a ZZAction, matching the Lombok-generated
     * equals.
     */
    @Override
    public boolean canEqual(Object other){
        return other instanceof ZZAction;
    }

}
