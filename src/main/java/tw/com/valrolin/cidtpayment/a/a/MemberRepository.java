package tw.com.valrolin.cidtpayment.a.a;

import android.content.Context;
import android.util.Log;

import io.realm.j;
import io.realm.r;
import io.realm.s;

import java.util.List;

/**
 * Holds one Realm instance, opened from RealmProvider when the repository is constructed.
 */
public class MemberRepository implements MemberDao {

    private j realm;

    public MemberRepository(Context context) {
        RealmProvider rp;
        rp = RealmProvider.getInstance(context);
        this.realm = rp.getRealm();
    }

    @Override
    public Boolean isDuplicate(final String idType, final String idNumber, final String birthday, final int memberKey) {

        r<MemberRecord> results = this.realm.a(MemberRecord.class);

        // Start building the query.
        results.a("idType",idType)
                .a("idNumber", idNumber)
                .a("birthday",birthday);

        // A match is a duplicate only when it belongs to another member key.
        if (results.a() > 0 ) {

            // Only the first match is compared, so a triple is treated as unique per member.
            if(results.c().getMemberKey() == memberKey) {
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
        r<MemberRecord> realmQuery = realm.a(MemberRecord.class);

        // Add query conditions:
        realmQuery.a("idType", idType)
                .a("idNumber", idNumber)
                .a("birthday", birthday);

        if(realmQuery==null) {
            return null;

        } else {
            // Copies the result out of Realm, so callers can read it after the realm closes.
            return realm.c(realmQuery.c());
        }

    }

    @Override
    public void closeRealm(){
        // Closes only when the instance is non-null and a() reports true.
        if (this.realm != null && this.realm.a()) {
            this.realm.d();
        }
    }

    @Override
    public void saveMember(MemberRecord memberRecord) {

        // Add a person
        this.realm.b();
        // The managed copy is not used, and the caller's object stays unmanaged.
        MemberRecord person = this.realm.a(memberRecord);
        // Commit before closing. Closing with an open transaction would fail the write.
        this.realm.c();
        // After this call the repository's realm is closed, so further calls need a new
        // repository.
        realm.close();
    }

    @Override
    public List<MemberRecord> listMembers() {
        s<MemberRecord> members = this.realm.a(MemberRecord.class).b();
        // Returns detached copies, so the list stays readable after the realm is closed.
        return this.realm.a(members);
    }

    @Override
    public MemberRecord updateMember(MemberRecord memberRecord) {

        // Writes run inside a transaction
        this.realm.b();

        // Store the member
        MemberRecord person = this.realm.b(memberRecord);

        this.realm.c();

        Log.i("aadfadfasfsa", String.format("family name: %s", memberRecord.getFamilyName()));

        realm.close();

        return person;
    }

    @Override
    public void deleteMember(String idType, String idNumber, String birthday) {

        MemberRecord memberRecord = this.realm.a(MemberRecord.class).a("idType", idType).a("idNumber", idNumber).a("birthday", birthday).c();
        // Writes run inside a transaction
        this.realm.b();
        // Deletion must happen inside the transaction begun above.
        memberRecord.u();
        this.realm.c();
    }

    @Override
    public int maxMemberKey() {
        // The maximum of memberKey over all records, or null when the table is empty.
        Number currentIdNum = this.realm.a(MemberRecord.class).a("memberKey");
        int nextId = 0;
        if(currentIdNum != null) {
            nextId = currentIdNum.intValue();
        }

        Log.i("family Max Key", String.format("family Max Key: %s", nextId));

        return nextId;
    }

    @Override
    public void release() {
        if(this.realm != null) {
            this.realm.close();
        }
    }
}
