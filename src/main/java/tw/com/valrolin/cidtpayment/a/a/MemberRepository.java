package tw.com.valrolin.cidtpayment.a.a;

import android.content.Context;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.List;

/**
 * Holds one Realm instance, opened from RealmProvider when the repository is constructed.
 */
public class MemberRepository implements MemberDao {

    private Realm realm;

    public MemberRepository(Context context) {
        this.realm = RealmProvider.getInstance(context).getRealm();
    }

    @Override
    public Boolean isDuplicate(final String idType, final String idNumber, final String birthday, final int memberKey) {

        RealmQuery<MemberRecord> query = this.realm.where(MemberRecord.class);

        // Start building the query.
        query.equalTo("idType",idType)
                .equalTo("idNumber", idNumber)
                .equalTo("birthday",birthday);

        // A match is a duplicate only when it belongs to another member key.
        if (query.count() > 0 ) {

            // Only the first match is compared, so a triple is treated as unique per member.
            if(query.findFirst().getMemberKey() == memberKey) {
                return false;
            } else {
                return true;
            }

        } else {
            return false;
        }
    }

    @Override
    public MemberRecord findMember(String idType, String idNumber, String birthday) {

        // Build the query looking at all members:
        RealmQuery<MemberRecord> realmQuery = realm.where(MemberRecord.class);

        // Add query conditions:
        realmQuery.equalTo("idType", idType)
                .equalTo("idNumber", idNumber)
                .equalTo("birthday", birthday);

        // Copies the result out of Realm, so callers can read it after the realm closes; null
        // when nothing matches.
        MemberRecord r = realmQuery.findFirst();
        return r == null ? null : realm.copyFromRealm(r);

    }

    @Override
    public void cancelTransaction(){
        // Rolls back the open transaction, if any, after a failed write; the realm stays open.
        if (this.realm != null && this.realm.isInTransaction()) {
            this.realm.cancelTransaction();
        }
    }

    @Override
    public void saveMember(MemberRecord memberRecord) {

        // Add a person
        this.realm.beginTransaction();
        // The managed copy is not used, and the caller's object stays unmanaged.
        this.realm.copyToRealm(memberRecord);
        // Commit before closing. Closing with an open transaction would fail the write.
        this.realm.commitTransaction();
        // After this call the repository's realm is closed, so further calls need a new
        // repository.
        realm.close();
    }

    @Override
    public List<MemberRecord> listMembers() {
        RealmResults<MemberRecord> members = this.realm.where(MemberRecord.class).findAll();
        // Returns detached copies, so the list stays readable after the realm is closed.
        return this.realm.copyFromRealm(members);
    }

    @Override
    public MemberRecord updateMember(MemberRecord memberRecord) {

        // Writes run inside a transaction
        this.realm.beginTransaction();

        // Store the member
        MemberRecord person = this.realm.copyToRealmOrUpdate(memberRecord);

        this.realm.commitTransaction();

        Log.i("aadfadfasfsa", String.format("family name: %s", memberRecord.getName()));

        realm.close();

        return person;
    }

    @Override
    public void deleteMember(String idType, String idNumber, String birthday) {

        MemberRecord memberRecord = this.realm.where(MemberRecord.class).equalTo("idType", idType).equalTo("idNumber", idNumber).equalTo("birthday", birthday).findFirst();
        // Writes run inside a transaction
        this.realm.beginTransaction();
        // Deletion must happen inside the transaction begun above.
        memberRecord.deleteFromRealm();
        this.realm.commitTransaction();
    }

    @Override
    public int maxMemberKey() {
        // The maximum of memberKey over all records, or null when the table is empty.
        Number max = this.realm.where(MemberRecord.class).max("memberKey");
        int maxKey = 0;
        if(max != null) {
            maxKey = max.intValue();
        }

        Log.i("family Max Key", String.format("family Max Key: %s", maxKey));

        return maxKey;
    }

    @Override
    public void release() {
        if(this.realm != null) {
            this.realm.close();
        }
    }
}
