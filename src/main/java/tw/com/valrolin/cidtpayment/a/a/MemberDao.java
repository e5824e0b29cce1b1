/*
 * Declares the member store: lookups, duplicate checks and deletes keyed by idType, idNumber and
 * birthday, plus save, update, list, highest memberKey, transaction rollback and release.
 */
package tw.com.valrolin.cidtpayment.a.a;

import java.util.List;

public interface MemberDao {

    Boolean isDuplicate(final String idType, final String idNumber, final String birthday, final int memberKey);
    MemberRecord findMember(String idType, String idNumber, String birthday);
    void cancelTransaction();
    void saveMember(MemberRecord memberRecord);
    List<MemberRecord> listMembers();
    MemberRecord updateMember(MemberRecord memberRecord);
    void deleteMember(String idType, String idNumber, String birthday);
    int maxMemberKey();
    void release();
}
