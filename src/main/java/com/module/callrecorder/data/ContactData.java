package com.module.callrecorder.data;

/**
 * One phone number of a contact on the filter screen; photoPath is the cached thumbnail or "".
 */
public class ContactData {
    private String contactId;
    private String number;
    private String name;
    private String photoPath;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }
}
