/*
 * Holds one service entry's attributes together with integer settings for priority, rank, resource
 * count and a proficiency range, mapped to JSON by Jackson through the annotated fields. The
 * setters accept any int, so nothing stops a minimum proficiency above the maximum.
 */
package com.jaltatia.ocs.Services.Work.Schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Under NON_DEFAULT a null attributes and every int left at 0 are dropped from written JSON, so a
 * priority of 0 and an unset priority serialize alike.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonPropertyOrder({
    "attributes", "priority"
})
public class Service {

    /**
     * Attributes.
     * 
     */
    @JsonProperty("attributes")
    private Attributes attributes;

    @JsonProperty("priority")
    private int priority;
	
	// Rank, resourceCount and the proficiency bounds stay 0 when absent from the input, like
	// priority.
	@JsonProperty("rank")
	private int rank;

	@JsonProperty("resourceCount")
	private int resourceCount;

	@JsonProperty("minProficiency")
	private int minProficiency;

	@JsonProperty("maxProficiency")
	private int maxProficiency;
	
	
    /**
     * Attributes.
     * 
     */
    public Attributes getAttributes() {
        return attributes;
    }

    /**
     * Attributes.
     * 
     */
    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
	
	    
    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
		 this.rank = rank;
    }
	
	/**
     * resourceCount attribute.
     * 
     */
    public int getResourceCount() {
        return resourceCount;
    }

    /**
     * resourceCount attribute.
     * 
     */
    public void setResourceCount(int resourceCount) {
		 this.resourceCount = resourceCount;
    }
	
	    
    /**
     * minProficiency attribute.
     * 
     */
    public int getMinProficiency() {
        return minProficiency;
    }

    /**
     * minProficiency attribute.
     * 
     */
    public void setMinProficiency(int minProficiency) {
		 this.minProficiency = minProficiency;
    }
	
	    
    /**
     * maxProficiency attribute.
     * 
     */
    public int getMaxProficiency() {
        return maxProficiency;
    }

    /**
     * maxProficiency attribute.
     * 
     */
    public void setMaxProficiency(int maxProficiency) {
		 this.maxProficiency = maxProficiency;
    }
	
    // Prints every field, including zeros the JSON form omits; attributes appears through its own
    // toString, or as null.
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Service [");
        sb.append("attributes=").append(this.attributes);
        sb.append(", priority=").append(this.priority);
        sb.append(", rank=").append(this.rank);
        sb.append(", resourceCount=").append(this.resourceCount);
        sb.append(", minProficiency=").append(this.minProficiency);
        sb.append(", maxProficiency=").append(this.maxProficiency);
        sb.append(']');
        return sb.toString();
    }

}
