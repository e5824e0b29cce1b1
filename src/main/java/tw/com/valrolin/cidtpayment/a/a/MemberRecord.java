package tw.com.valrolin.cidtpayment.a.a;

import io.realm.q;

/**
 * Realm model class. Getter letters and setter letters are not paired, so e() returns givenName
 * while e(String) sets phone. Check the field each override touches before reusing a letter.
 */
public class MemberRecord extends q implements io.realm.d {

    private int memberKey;
    private String idType;
    private String idNumber;
    private String familyName;
    private String givenName;
    private String phone;
    private String email;
    private String mobile;
    private String nationality;
    private String memberType;
    private String zipCode;
    private String city;
    private String street;
    private String country;
    private String gender;
    private String birthday;
    private String note;
    private String remark;


    /**
     * e("") sets phone to an empty string and i("2") sets memberType to "2", not the given name.
     */
    public MemberRecord() {
        this.e("");
        this.i("2");
    }

    public String getEmail() {
        return this.g();
    }

    public void setCity(String city) {
        this.k(city);
    }

    public String getMobile() {
        return this.h();
    }

    public void setCountry(String country) {
        this.m(country);
    }

    public String getMemberType() {
        return this.j();
    }

    public void setGender(String gender) {
        this.n(gender);
    }

    /**
     * n() is the country getter. setGender uses the n(String) overload.
     */
    public String getCountry() {
        return this.n();
    }

    public void setBirthday(String birthday) {
        this.o(birthday);
    }

    public String getGender() {
        return this.o();
    }

    public String getBirthday() {
        return this.p();
    }

    public void setRemark(String remark) {
        this.q(remark);
    }

    /**
     * p(String) writes note, while p() reads birthday.
     */
    public void setNote(String note) {
        this.p(note);
    }

    public void setFamilyName(String familyName) {
        this.c(familyName);
    }

    public void setGivenName(String givenName) {
        this.d(givenName);
    }

    public String getRemark() {
        return this.r();
    }

    /**
     * e(String) writes phone, even though e() reads givenName.
     */
    public void setPhone(String phone) {
        this.e(phone);
    }

    public String getNote() {
        return this.q();
    }

    public void setEmail(String email) {
        this.f(email);
    }

    public int getMemberKey() {
        return this.a();
    }

    public void setMobile(String mobile) {
        this.g(mobile);
    }

    public String getFamilyName() {
        return this.d();
    }

    public void setMemberType(String memberType) {
        this.i(memberType);
    }

    public String getGivenName() {
        return this.e();
    }

    public void setZipCode(String zipCode) {
        this.j(zipCode);
    }

    /**
     * Accessor pairs from the Realm interface. Each letter maps to one field in declaration order:
     * a is memberKey, b is idType, and so on up to r for remark.
     */
    @Override
    public int a() {
        return memberKey;
    }

    @Override
    public void a(int value) {
        this.memberKey = value;
    }

    @Override
    public void a(String value) {
        this.idType = value;
    }

    @Override
    public String b() {
        return this.idType;
    }

    public void setMemberKey(int memberKey) {
        this.a(memberKey);
    }

    @Override
    public void b(String value) {
        this.idNumber = value;
    }

    @Override
    public String c() {
        return this.idNumber;
    }

    @Override
    public void c(String value) {
        this.familyName = value;
    }

    @Override
    public String d() {
        return this.familyName;
    }

    @Override
    public void d(String value) {
        this.givenName = value;
    }

    @Override
    public String e() {
        return this.givenName;
    }

    @Override
    public void e(String value) {
        this.phone = value;
    }

    @Override
    public String f() {
        return this.phone;
    }

    @Override
    public void f(String value) {
        this.email = value;
    }

    @Override
    public String g() {
        return this.email;
    }

    @Override
    public void g(String value) {
        this.mobile = value;
    }

    @Override
    public String h() {
        return this.mobile;
    }

    @Override
    public void h(String value) {
        this.nationality = value;
    }

    @Override
    public String i() {
        return this.nationality;
    }

    @Override
    public void i(String value) {
        this.memberType = value;
    }

    @Override
    public String j() {
        return this.memberType;
    }

    @Override
    public void j(String value) {
        this.zipCode = value;
    }

    @Override
    public String k() {
        return this.zipCode;
    }

    @Override
    public void k(String value) {
        this.city = value;
    }

    @Override
    public String l() {
        return this.city;
    }

    @Override
    public void l(String value) {
        this.street = value;
    }

    @Override
    public String m() {
        return this.street;
    }

    @Override
    public void m(String value) {
        this.country = value;
    }

    @Override
    public String n() {
        return this.country;
    }

    @Override
    public void n(String value) {
        this.gender = value;
    }

    @Override
    public String o() {
        return this.gender;
    }

    @Override
    public void o(String value) {
        this.birthday = value;
    }

    @Override
    public String p() {
        return this.birthday;
    }

    @Override
    public void p(String value) {
        this.note = value;
    }

    @Override
    public String q() {
        return this.note;
    }

    @Override
    public void q(String value) {
        this.remark = value;
    }

    @Override
    public String r() {
        return this.remark;
    }
}
