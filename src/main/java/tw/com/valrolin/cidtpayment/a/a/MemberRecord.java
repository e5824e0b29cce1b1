/*
 * Realm-persisted member record holding identity, bank, certificate, chart and pay-flag fields as
 * strings behind plain getters and setters. MemberRepository finds, checks and deletes records by
 * the idType, idNumber and birthday trio, copies results out of Realm for callers, and updates
 * stored records by memberKey.
 */
package tw.com.valrolin.cidtpayment.a.a;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model class. memberKey is the primary key, which copyToRealmOrUpdate needs to update a
 * stored record.
 */
public class MemberRecord extends RealmObject {

    /**
     * Must be unique per stored record; the repository's maxMemberKey reports the highest stored
     * key, or 0 when the table is empty.
     */
    @PrimaryKey
    private int memberKey;
    /**
     * idType, idNumber and birthday together form the lookup key that findMember, isDuplicate and
     * deleteMember match on, so changing any of them changes which queries find the record.
     */
    private String idType;
    private String idNumber;
    private String name;
    private String birthday;
    private String photo;
    /**
     * createDate and modifyDate are free-form strings, so their format is whatever the caller
     * writes.
     */
    private String createDate;
    private String modifyDate;
    /**
     * bankNo, bankName and bankAccount are stored only as given; nothing here checks them against
     * each other.
     */
    private String bankNo;
    private String bankName;
    private String bankAccount;
    private String certNo;
    private String certStatus;
    private String chartNo;
    private String payFlag;
    private String note;
    private String remark;


    /**
     * payFlag starts as "N", so members that never set it still read as not paid.
     */
    public MemberRecord() {
        this.payFlag = "N";
    }

    public int getMemberKey() {
        return this.memberKey;
    }

    /**
     * On a record that Realm manages, every setter must run inside a write transaction; copies
     * returned by copyFromRealm can be changed freely and saved later with copyToRealmOrUpdate.
     */
    public void setMemberKey(int memberKey) {
        this.memberKey = memberKey;
    }

    public String getIdType() {
        return this.idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getIdNumber() {
        return this.idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBirthday() {
        return this.birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getPhoto() {
        return this.photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getCreateDate() {
        return this.createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getModifyDate() {
        return this.modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getBankNo() {
        return this.bankNo;
    }

    public void setBankNo(String bankNo) {
        this.bankNo = bankNo;
    }

    public String getBankName() {
        return this.bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankAccount() {
        return this.bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getCertNo() {
        return this.certNo;
    }

    public void setCertNo(String certNo) {
        this.certNo = certNo;
    }

    public String getCertStatus() {
        return this.certStatus;
    }

    public void setCertStatus(String certStatus) {
        this.certStatus = certStatus;
    }

    public String getChartNo() {
        return this.chartNo;
    }

    public void setChartNo(String chartNo) {
        this.chartNo = chartNo;
    }

    public String getPayFlag() {
        return this.payFlag;
    }

    public void setPayFlag(String payFlag) {
        this.payFlag = payFlag;
    }

    public String getNote() {
        return this.note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
