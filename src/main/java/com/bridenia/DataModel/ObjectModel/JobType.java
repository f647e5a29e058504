/*
 * Plain holder for a job type's id, name and description, read and written only through its
 * getters and setters; the capitalized field names are kept as they are.
 */
package com.bridenia.DataModel.ObjectModel;

public class JobType {
    private String Description;
    private int JobTypeId;
    private String JobTypeName;

    public String getDescription() {
        return Description;
    }

    public int getJobTypeId() {
        return JobTypeId;
    }

    public String getJobTypeName() {
        return JobTypeName;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public void setJobTypeId(int jobTypeId) {
        JobTypeId = jobTypeId;
    }

    public void setJobTypeName(String jobTypeName) {
        JobTypeName = jobTypeName;
    }
}
