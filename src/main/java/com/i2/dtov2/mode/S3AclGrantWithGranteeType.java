/*
 * Holds an AWS SDK Grant next to a string naming its Grantee subtype; both are set through the
 * constructor or the setters.
 */
package com.i2.dtov2.mode;

import com.amazonaws.services.s3.model.Grant;

/**
 * One S3 ACL grant with the class name of its grantee ("class com.amazonaws...CanonicalGrantee"),
 * which tells how to rebuild the grantee from JSON.
 */
public class S3AclGrantWithGranteeType {
    private Grant grant;
    private String granteeType;

    public S3AclGrantWithGranteeType() {
    }

    /**
     * Stores the Grant reference as given, so later changes to that Grant object show through
     * getGrant.
     */
    public S3AclGrantWithGranteeType(Grant grant, String granteeType) {
        this.grant = grant;
        this.granteeType = granteeType;
    }

    public Grant getGrant() {
        return grant;
    }

    public void setGrant(Grant grant) {
        this.grant = grant;
    }

    public String getGranteeType() {
        return granteeType;
    }

    public void setGranteeType(String granteeType) {
        this.granteeType = granteeType;
    }
}
