/*
 * Holds an S3 access control list as a mutable bean: its grants as S3AclGrantWithGranteeType
 * entries, the AWS SDK Owner and a requester-charged flag. These are set through the all-fields
 * constructor or the setters, and the constructor stores the given list itself rather than a copy.
 */
package com.i2.dtov2.mode;

import com.amazonaws.services.s3.model.Owner;

import java.util.List;

public class S3AclDTO {
    private List<S3AclGrantWithGranteeType> grants;
    private Owner owner;
    private boolean requesterCharged;
    
    /**
     * The no-argument constructor leaves grants and owner null and requesterCharged false, so
     * readers must allow for null.
     */
    public S3AclDTO(){}
    
    public S3AclDTO(List<S3AclGrantWithGranteeType> grants, Owner owner, boolean requesterCharged){
        this.grants = grants;
        this.owner = owner;
        this.requesterCharged = requesterCharged;
    }
    
    public List<S3AclGrantWithGranteeType> getGrants() {
        return grants;
    }

    public void setGrants(List<S3AclGrantWithGranteeType> grants) {
        this.grants = grants;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public boolean isRequesterCharged() {
        return requesterCharged;
    }

    public void setRequesterCharged(boolean requesterCharged) {
        this.requesterCharged = requesterCharged;
    }
}
