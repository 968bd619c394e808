/*
 * Resolves phone numbers, group chat addresses and group MMS addresses to Contact objects and
 * keeps them in an in-memory cache keyed by normalized address. ContactApi backs it for the
 * address book, and a usage content provider backs it for contact frequency. getContact serves
 * single lookups from that cache and fills it on a miss. getContactsWithPhone rebuilds the whole
 * cache, reusing existing Contact objects so holders of those references see updated names and
 * avatars. A ContentObserver only raises a flag, which refreshContacts acts on, and avatars come
 * from loadAvatar directly or through a static thread pool of AvatarRunnable jobs shared by all
 * instances.
 */
package com.zenmevia.android.lib.contact;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.provider.ContactUsageProvider;
import com.zenmevia.android.lib.util.Cache;
import com.zenmevia.android.lib.util.EntryListener;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.util.ImageUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.android.lib.view.AvatarRunnable;
import com.zenmevia.android.theme.util.ColoredAvatarUtil;
import com.zenmevia.android.theme.util.StringUtil;
import com.zenmevia.android.theme.util.ThemeUtil;
import com.zenmevia.api.domain.group.Group;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ContactManager {
    private static Logger logger = Logger.getLogger(ContactManager.class);
    
    /**
     * Read from App's context when the class is first loaded, so that context must already exist
     * by then. The echo address gets a fixed name and icon instead of an address book lookup.
     */
    public static final String ECHO_CONTACT_ADDRESS = App.getContext().getString(R.string.echo_contact_address);
    /**
     * Keyed by the address after I18n.normalizeMsisdn. getContactsWithPhone replaces the whole
     * map, while getContact adds single entries on a miss.
     */
    private Cache<String,Contact> contactNumberCache;
    /**
     * Stays null until loadContactUsage runs, which getContactsWithPhone triggers the first time
     * it handles a contact.
     */
    private Cache<String,ContactUsage> contactUsageCache;
    private Context context;
    private ContactApi contactApi;
    private ContentObserver contactObserver;
    /**
     * Set by the observer when the address book changes and consumed by refreshContacts. It
     * remains false when READ_CONTACTS was not granted, because no observer is registered then.
     */
    private boolean contactsUpdated = false;
    /**
     * A pending change leads to a cache rebuild only while this is true; the rebuild's
     * onPostExecute clears it again.
     */
    private boolean forceRefreshContacts = false;
    
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Shared by all instances and created lazily by initThreadPoolExecutor; blockingQueue is the
     * unbounded queue it was built with.
     */
    private static ThreadPoolExecutor threadPoolExecutor; 
    private static BlockingQueue<Runnable> blockingQueue;

    public ContactManager(Context context)
    {
        this.context = context;
        contactApi = ContactApi.getInstance(context);
        contactNumberCache = new Cache<String,Contact>();
        
        if(PermissionUtil.checkPermissions(context, android.Manifest.permission.READ_CONTACTS))
        {
            // Built with a null Handler, so onChange runs on whatever thread delivers the
            // notification. It only flips the flag and leaves the actual reload to
            // refreshContacts.
            contactObserver = new ContentObserver(null) 
            {
                @Override
                public void onChange(boolean selfChange) 
                {
                    contactsUpdated = true;
                }
            };
            
            contactApi.registerObserver(contactObserver);
        }
    }
    
    /**
     * Returns the job now pending for the view, or null when the avatar was already loaded.
     * Passing the returned job back as runnable on the next call for the same view cancels it, so
     * a recycled view doesn't keep waiting on the old contact's image.
     */
    public static AvatarRunnable handleAvatarWithExecutor(Context context, AvatarRunnable runnable, ImageView view, Contact contact, ContactList contacts)
    {
        initThreadPoolExecutor();
        
        if(runnable != null)
        {
            // remove only takes the job out while it still waits in the queue, so the cancel flag
            // is set as well for a job that is already running.
            runnable.setCanceled(true);
            threadPoolExecutor.remove(runnable);
        }
        
        AvatarRunnable newRunnable = null;
        // A null contact falls through to the else branch, so the view gets the default avatar and
        // an AvatarRunnable is still queued with the null contact.
        if(contact != null && contact.isAvatarLoaded())
        {
            view.setImageBitmap(contact.getAvatar());
        }
        else
        {
            // show the default avatar until the real one is loaded in the background
            view.setImageBitmap(Contact.getDefaultAvatar(context));
            newRunnable = new AvatarRunnable(view, contact, contacts);
            threadPoolExecutor.execute(newRunnable);
        }
        
        return newRunnable;
    }
    
    private static void initThreadPoolExecutor()
    {
        if(threadPoolExecutor == null || blockingQueue == null)
        {
            blockingQueue = new LinkedBlockingQueue<Runnable>();
            // Half the processor count, at least one. For example, 8 processors give 4 threads,
            // while 1 processor gives 0, which is raised to 1.
            int poolSize = Runtime.getRuntime().availableProcessors() / 2;
            if(poolSize == 0)
            {
                poolSize = 1;
            }
            // Core and maximum size are equal because an unbounded LinkedBlockingQueue never makes
            // the pool grow past its core size. The 90 second keep-alive only affects threads
            // beyond the core, of which there are none.
            threadPoolExecutor = new ThreadPoolExecutor(poolSize, poolSize, 90, KEEP_ALIVE_TIME_UNIT, blockingQueue);
        }
    }
    
    /**
     * The number is used as the cache key exactly as given, so it must already be in the
     * normalized form stored by getContact and getContactsWithPhone. Otherwise nothing is found
     * and nothing is deleted.
     */
    public void deleteNumberFromCache(String number)
    {
        if(contactNumberCache.exists(number))
        {
            contactNumberCache.delete(number);
        }
    }
    
    /**
     * Inverse of getGroupId: the group_prefix string followed by the decimal id. For example, id
     * 42 gives prefix plus "42", which isAddressGroupChat accepts; a negative id yields a minus
     * sign that isAddressGroupChat does not match.
     */
    public String getAddressFromGroupId(int groupId)
    {
        String prefix = context.getResources().getString(R.string.group_prefix);
        
        return prefix+String.valueOf(groupId);
    }

    /**
     * Returns the raw decoded photo for an address book id. It returns null for a null, zero or
     * negative id, a missing photo stream or undecodable data. Unlike getRestrictedAvatar, it
     * passes true to openPhotoInputStream and skips ImageUtil.createAvatar.
     */
    public Bitmap getAvatar(Long id)
    {
        if(id != null && id.longValue() > 0)
        {
            InputStream is = contactApi.openPhotoInputStream(id, true);
            if(is != null)
            {
                Bitmap bm = BitmapFactory.decodeStream(is);
                try {
                    // A failure while closing is ignored because the bitmap has already been
                    // decoded.
                    is.close();
                } catch (IOException ioe) {}
                return bm;
            }
        }
        
        return null;
    }

    /**
     * Cache hits return at once, loading the avatar only if asked. Misses are resolved in a fixed
     * order: echo address, group chat address, group MMS address, plain number. Every result for a
     * non-null number, even an unknown one, is cached under the normalized address, so repeated
     * lookups of unknown numbers don't query the address book again.
     */
    public Contact getContact(String number, boolean loadPhoto)
    {
        Contact contact = null;
        String address = null;
        boolean isGroupChat = false;
        
        if(number != null)
        {
            address = I18n.normalizeMsisdn(number, true);
            
            contact = contactNumberCache.get(address);
            if(contact != null)
            {
                if(loadPhoto && !contact.isAvatarLoaded())
                {
                    loadAvatar(contact, null);
                }
                return contact;
            }
        
            // The echo check compares the raw number, not the normalized address, while the result
            // is still cached under the normalized one.
            if(ECHO_CONTACT_ADDRESS.equals(number))
            {
                contact = new Contact();
                contact.setName(context.getString(R.string.welcome_message_sender));
                contact.setNumber(number);
            }
            else if(isAddressGroupChat(number))
            {
                // A group chat address is first looked up like a number. Only when that finds
                // nothing is the group from GroupsUtil used, with its member count kept as info
                // text for loadAvatar.
                contact = contactApi.getContactFromNumber(address);
                if(contact == null)
                {
                    Group group = GroupsUtil.getGroup(context, getGroupId(number));
                    if(group != null)
                    {
                        contact = new Contact();
                        contact.setName(group.getName());
                        contact.setNumber(number);
                        contact.setInfoText(String.valueOf(group.getUsers()));
                    }
                }
                isGroupChat = true;
            }
            else if(MessageUtil.isGroupMms(number))
            {
                // getContactFromGroup calls getContact for every member, so resolving a group MMS
                // also caches each member under its own address.
                contact = getContactFromGroup(address);
                contact.setGroupChat(true);
                isGroupChat = true;
            }
            else
            {
                contact = contactApi.getContactFromNumber(address);
            }
        }
        
        if(contact != null)
        {
            // Address book entries without a display name fall back to the number as the caller
            // passed it.
            if(contact.getName() == null)
            {
                contact.setName(number);
            }
        }
        else
        {
            contact = new Contact();
            // Null and empty numbers both get the unknown-contact label. A null number is not
            // cached afterwards because address stays null.
            if(TextUtils.isEmpty(number))
            {
                contact.setNumber("");
                contact.setName(context.getString(R.string.conversation_list_unknown_contact));
            }
            else
            {
                contact.setNumber(number);
                contact.setName(number);
            }
        }
         
        // The flag is set from isGroupChat, which is true for group chats and group MMS.
        contact.setGroupChat(isGroupChat);
        
        // The cache-hit path above returns early, so this load only runs for freshly resolved
        // contacts.
        if(loadPhoto && !contact.isAvatarLoaded())
        {
            loadAvatar(contact, null);
        }
        
        if(address != null)
        {
            contactNumberCache.set(address, contact);
        }
        
        return contact;
    }
    
    /**
     * Builds the group's display name from member names, and the separator is appended before the
     * length test. For members Alice and Bob the text grows to "Alice, Bob" (7 + 3 = 10, within
     * the 29 limit). A name pushing the total past 29 ends the list. As the first name it is
     * ellipsized to 32 characters; otherwise an ellipsis follows the trailing separator, as in
     * "Alice, …".
     */
    private Contact getContactFromGroup(String address)
    {
        Contact contact = new Contact();
        contact.setGroupChat(true);
        contact.setNumber(address);
        
        String[] numbers = MessageUtil.getAddressesFromGroupMms(address);
        // Info text holds the member count as a decimal string, which loadAvatar parses back.
        contact.setInfoText(Integer.toString(numbers.length));
        
        StringBuilder contactBuilder = new StringBuilder();
        for(String number : numbers)
        {
            if(contactBuilder.length() > 0)
            {
                contactBuilder.append(", ");
            }
            
            Contact memberContact = getContact(number, false);
            if((contactBuilder.length()+memberContact.getName().length()) > 29)
            {
                if(contactBuilder.length() == 0)
                {
                    contactBuilder.append(StringUtil.ellipsizeName(memberContact.getName(), 32));
                }
                else
                {
                    contactBuilder.append("\u2026");
                }
                break;
            }
            else
            {
                contactBuilder.append(memberContact.getName());
            }
        }

        contact.setName(contactBuilder.toString());
        
        return contact;
    }

    /**
     * Groups address book contacts by contact id into PhoneContact entries. The first number seen
     * for an id creates the entry with its address book group names, and later numbers with the
     * same id are only appended to its contacts. Contacts are skipped when the group list or their
     * group ids come back null. The App-wide ContactManager is used, so this also rebuilds that
     * instance's number cache, and the result order follows the HashMap.
     */
    public static List<PhoneContact> getPhoneContacts(Context context)
    {
        final ContactManager contactManager = App.getContactManager();
        final ContactApi ca = ContactApi.getInstance(context);
        final Map<Long, PhoneContact> phoneContacts = new HashMap<Long, PhoneContact>();
        final List<ContactGroup> groups = contactManager.getContactGroups(null);
        
        contactManager.getContactsWithPhone(false,
                                            false,
                                            false,
                                            new EntryListener<Contact>()
        {
            @Override
            public void onEntry(Contact contact)
            {
                if(phoneContacts.containsKey(contact.getId()))
                {
                    PhoneContact phoneContact = phoneContacts.get(contact.getId());
                    phoneContact.getContacts().add(contact);
                }
                else if(groups != null)
                {
                    List<Long> contactGroupIds = ca.getGroupsOfContact(contact.getId());
                    if(contactGroupIds != null)
                    {
                        List<Contact> pcontacts = new ArrayList<Contact>();
                        pcontacts.add(contact);
                        
                        PhoneContact phoneContact = new PhoneContact();
                        phoneContact.setId(contact.getId());
                        phoneContact.setContacts(pcontacts);
                        phoneContact.setName(contact.getName());
                        phoneContact.setAvatarId(contact.getAvatarId());
                     
                        List<String> cgroups = new ArrayList<String>();
                        // Group names come from matching the contact's group ids against the full
                        // group list, which is fetched once before the scan.
                        for(ContactGroup group : groups)
                        {
                            if(contactGroupIds.contains(group.getId()))
                            {
                                cgroups.add(group.getName());
                            }
                        }
                        
                        phoneContact.setGroups(cgroups);
                        
                        phoneContacts.put(contact.getId(), phoneContact);
                    }
                }
            }
        });
        
        return new ArrayList<PhoneContact>(phoneContacts.values());
    }

    /**
     * Static counterpart to getAvatar for callers without a manager instance. It passes false to
     * openPhotoInputStream and shapes the decoded photo with ImageUtil.createAvatar. It returns
     * null for a null or non-positive id or a missing stream.
     */
    public static Bitmap getRestrictedAvatar(Context context, Long id)
    {
        Bitmap avatar = null;
        if(id != null && id.longValue() > 0)
        {
            ContactApi ca = ContactApi.getInstance(context);
            InputStream is = ca.openPhotoInputStream(id, false);
            if(is != null)
            {
                Bitmap bm = BitmapFactory.decodeStream(is);
                avatar = ImageUtil.createAvatar(context, bm);
                try {
                    is.close();
                } catch (IOException ioe) {}
            }
        }
        return avatar;
    }

    /**
     * The contact id is appended as a path segment to the base URI supplied by ContactApi.
     */
    public Uri getContactUri(Contact contact)
    {
        return ContentUris.withAppendedId(contactApi.getContactUri(), contact.getId());
    }

    /**
     * Convenience overloads that default includeEcho and includeContactGroups to false.
     */
    public ArrayList<Contact> getContactsWithPhone(boolean loadPhotos, boolean includeGroups, EntryListener<Contact> listener)
    {
        return getContactsWithPhone(loadPhotos, includeGroups, false, listener);
    }
    
    public ArrayList<Contact> getContactsWithPhone(boolean loadPhotos, boolean includeGroups, boolean includeEcho, EntryListener<Contact> listener)
    {
        return getContactsWithPhone(loadPhotos, includeGroups, includeEcho, false, listener);
    }
        
    /**
     * Synchronized, so two rebuilds on one instance run one after the other. The result lists, in
     * this order, address book contacts deduplicated by normalized address, the echo contact,
     * messenger groups and address book groups. listener receives each one as it is added. Only
     * the first three kinds go into the new cache.
     */
    public synchronized ArrayList<Contact> getContactsWithPhone(boolean loadPhotos, boolean includeGroups, boolean includeEcho, boolean includeContactGroups, EntryListener<Contact> listener)
    {
        Cache<String,Contact> newCache = new Cache<String,Contact>();
        // Starts as every cached address, and each address met below is removed. What remains at
        // the end belongs to entries no longer produced by this rebuild.
        HashSet<String> deletableAddresses = new HashSet<String>(contactNumberCache.getKeys());
        
        ArrayList<String> addresses = new ArrayList<String>();
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        
        for(Contact contact : contactApi.getContactsWithPhone())
        {
            // The normalized number serves as both the duplicate check key and the cache key.
            final String address = I18n.normalizeMsisdn(contact.getNumber());
            
            if(addresses.contains(address))
            {
                // android address book may contain duplicate numbers
                continue;
            }
            
            if(contact.getName() == null)
            {
                contact.setName(contact.getNumber());
            }            
            
            // Existing Contact objects are updated in place rather than replaced, so anyone
            // holding one sees the new id, name and avatar id. A changed name or avatar id clears
            // avatarLoaded so the next avatar request redraws it.
            if(contactNumberCache.exists(address))
            {
                Contact cachedContact = contactNumberCache.get(address);
                cachedContact.setId(contact.getId());
                if(!cachedContact.getName().equals(contact.getName()))
                {
                    cachedContact.setName(contact.getName());
                    cachedContact.setAvatarLoaded(false);
                }
                if(cachedContact.getAvatarId() != contact.getAvatarId())
                {
                    cachedContact.setAvatarId(contact.getAvatarId());
                    cachedContact.setAvatarLoaded(false);
                }
                contact = cachedContact;
            }
            else
            {
                // Group flags are only computed for contacts new to the cache; cached ones keep
                // the flags they already had.
                contact.setMmsGroupChat(MessageUtil.isGroupMms(contact.getNumber()));
                contact.setGroupChat(isAddressGroupChat(contact.getNumber()));
            }
            
            newCache.set(address, contact);
            deletableAddresses.remove(address);
            
            if(loadPhotos && !contact.isAvatarLoaded())
            {
                loadAvatar(contact, null);
            }
            
            // Loaded lazily on the first contact; later rebuilds reuse it unless loadContactUsage
            // is called again.
            if(contactUsageCache == null)
            {
                loadContactUsage();
            }
            
            if(contactUsageCache.exists(address))
            {                
                ContactUsage contactUsage = contactUsageCache.get(address);
                contact.setTimesContacted(contactUsage.timesContacted);
                contact.setLastTimeContacted(contactUsage.lastTimeContacted);
            }
            
            addresses.add(address);
            contacts.add(contact);
            
            if(listener != null)
            {
                listener.onEntry(contact);
            }
        }
        
        // Added only if the address book did not already yield that address. It goes through
        // getContact, which may store it in the old cache before it is copied into the new one
        // here.
        if(includeEcho && !addresses.contains(ECHO_CONTACT_ADDRESS))
        {
            Contact echo = getContact(ECHO_CONTACT_ADDRESS, loadPhotos);
            newCache.set(ECHO_CONTACT_ADDRESS, echo);
            deletableAddresses.remove(ECHO_CONTACT_ADDRESS);
            addresses.add(ECHO_CONTACT_ADDRESS);
            contacts.add(echo);

            if(listener != null)
            {
                listener.onEntry(echo);
            }
        }
        
        if(includeGroups)
        {
            List<Group> groups = GroupsUtil.getAllGroups(context);
            if(groups != null)
            {
                for(Group group : groups)
                {
                    // Uses the App-wide manager rather than this instance, but the same method
                    // builds the address from group_prefix either way.
                    String address = App.getContactManager().getAddressFromGroupId(group.getGroupId());
                    
                    if(addresses.contains(address))
                    {
                        continue;
                    }
                    
                    // Reusing the cached object keeps existing references valid. Name and member
                    // count are overwritten from the current group data on every rebuild.
                    Contact contact = contactNumberCache.get(address);
                    if(contact == null)
                    {
                        contact = new Contact();
                        contact.setNumber(address);
                        contact.setGroupChat(true);
                    }
                    
                    contact.setName(group.getName());
                    contact.setInfoText(String.valueOf(group.getUsers()));
                    
                    newCache.set(address, contact);
                    deletableAddresses.remove(address);
                    addresses.add(address);
                    contacts.add(contact);
                    
                    if(listener != null)
                    {
                        listener.onEntry(contact);
                    }
                }
            }
        }
        
        if(includeContactGroups)
        {
            // Address book groups become contacts with the group id as contact id and no number
            // set. They are neither cached nor added to addresses, so duplicates are not filtered.
            ArrayList<ContactGroup> groups = contactApi.getContactGroups();
            if(groups != null)
            {
                for(ContactGroup group : groups)
                {
                    Contact contact = new Contact();
                    contact.setName(group.getName());
                    contact.setId(group.getId());
                    contact.setGroupChat(true);
                    contact.setInfoText(String.valueOf(group.getMembers()));
                    contact.setAvatarLoaded(false);
                    
                    contacts.add(contact);
                    
                    if(listener != null)
                    {
                        listener.onEntry(contact);
                    }
                }
            }
        }
        
        // Addresses not seen in this rebuild stay cached, so they still resolve. Those that had an
        // address book id are reset to id 0 with the number as name, and their avatar is marked
        // for reload.
        for(String address : deletableAddresses)
        {
            Contact contact = contactNumberCache.get(address);
            if(contact != null)
            {
                if(contact.getId() > 0)
                {
                    contact.setId(0);
                    contact.setName(contact.getNumber());
                    contact.setAvatarLoaded(false);
                }
                
                newCache.set(address, contact);
            }
        }
        
        // The rebuilt map replaces the old one in one assignment. Entries that getContact adds to
        // the old map while the rebuild runs are not carried over.
        contactNumberCache = newCache;
        
        return contacts;
    }
    
    /**
     * Runs the rebuild off the main thread without photos, groups or listener. The result is
     * always null, so only onPostExecute's side effects matter.
     */
    private class ContactsRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void[] params)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("contacts changed - update contact cache");
            }
            getContactsWithPhone(false, false, null);
            return null;
        }
    }
    
    /**
     * Does nothing unless the observer has flagged a change since the last call. The flag is
     * cleared even when forceRefreshContacts is false, so that change is consumed without a
     * rebuild. A later setForceRefreshContacts alone then waits for the next address book change.
     */
    public void refreshContacts()
    {
        if(contactsUpdated)
        {
            contactsUpdated = false;
            
            if(forceRefreshContacts)
            {
                new ContactsRefreshTask()
                {
                    @Override
                    protected void onPostExecute(Boolean result)
                    {
                        forceRefreshContacts = false;
                        
                        // Limited to this app's own package and sent only after doInBackground has
                        // swapped in the new cache.
                        Intent intent = new Intent("com.zenmevia.android.lib.CONTACTS_REFRESHED");
                        intent.setPackage(context.getPackageName());
                        context.sendBroadcast(intent);
                    };
                }.execute();
            }
        }
    }
    
    /**
     * Arms the next refreshContacts call that finds a pending change; the flag stays set until
     * such a rebuild completes.
     */
    public void setForceRefreshContacts()
    {
        forceRefreshContacts = true;
    }
    
    /**
     * Only contacts already in the number cache can be returned, so the result depends on an
     * earlier getContactsWithPhone having filled it. Each matched id is removed, so a contact
     * cached under several numbers is returned once, with whichever number the cache yields first.
     */
    public ArrayList<Contact> getContactGroupMembers(long groupId, EntryListener<Contact> listener)
    {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        ArrayList<Long> contactIds = contactApi.getContactGroupMembers(groupId);
        
        for(Contact contact : contactNumberCache.getValues())
        {
            if(contactIds.remove(contact.getId()))
            {
                contacts.add(contact);
            }
        }
        
        return contacts;
    }
    
    /**
     * Returns whatever ContactApi gives, possibly null, in which case listener is skipped.
     */
    public ArrayList<ContactGroup> getContactGroups(EntryListener<ContactGroup> listener)
    {
        ArrayList<ContactGroup> groups = contactApi.getContactGroups();
        
        if(listener != null && groups != null)
        {
            for(ContactGroup group : groups)
            {
                listener.onEntry(group);
            }
        }
        
        return groups;
    }

    /**
     * Same as the three-argument form without forcing the account image.
     */
    public Bitmap loadAvatar(Contact contact, ContactList group)
    {
        return loadAvatar(contact, group, false);
    }
    
    /**
     * Picks the image source by case. The echo contact without an address book id gets the bundled
     * icon. A given group of more than one member, or a group chat contact, gets a colored group
     * avatar. Otherwise the address book photo is used, then the account image if forced, then a
     * colored avatar from the group's or contact's numbers. The contact is only updated when a
     * bitmap resulted, so a null result can be retried.
     */
    public Bitmap loadAvatar(Contact contact, ContactList group, boolean forceDefaultAvatar)
    {
        Bitmap avatar = null;
        Long id = contact.getId();
        
        if(id == 0 && ECHO_CONTACT_ADDRESS.equals(contact.getNumber()))
        {
            avatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.echo_contact_icon);
        }
        else
        {
            if(group != null && group.size() > 1)
            {
                // Despite its name, this holds the member count parsed from the info text. A
                // missing or non-numeric value leaves 0, and negatives are clamped to 0 below, so
                // info text "5" passes 5.
                int maxGroupId = 0;
                try
                {
                    maxGroupId = Integer.parseInt(contact.getInfoText());
                }
                catch(Exception e) {}

                avatar = ColoredAvatarUtil.createForGroup(context, contact.getName(), App.getContactManager().getGroupId(contact.getNumber()), maxGroupId >= 0 ? maxGroupId : 0);
                if(avatar != null)
                {
                    avatar = ThemeUtil.createRoundBitmap(avatar);
                }
            }
            else if(contact.isGroupChat())
            {
                int maxGroupId = 0;
                try
                {
                    maxGroupId = Integer.parseInt(contact.getInfoText());
                }
                catch(Exception e) {}

                // getGroupId needs a number, so without one the contact id is passed in its place.
                if(contact.getNumber() == null)
                {
                    // group number not set yet
                    avatar = ColoredAvatarUtil.createForGroup(context, contact.getName(), contact.getId(), maxGroupId >= 0 ? maxGroupId : 0);
                }
                else
                {
                    avatar = ColoredAvatarUtil.createForGroup(context, contact.getName(), App.getContactManager().getGroupId(contact.getNumber()), maxGroupId >= 0 ? maxGroupId : 0);
                }
                avatar = ThemeUtil.createRoundBitmap(avatar);
            }
            else
            {
                avatar = getRestrictedAvatar(context, id);

                if(avatar == null && forceDefaultAvatar)
                {
                    avatar = ImageUtil.createAvatar(context, Contact.getAccountImage(context));
                }
                
                // Reached only with a group of zero or one member, since larger groups took the
                // first branch. The avatar is then drawn from every member's number.
                if(group != null && avatar == null)
                {
                    long[] numbers = new long[group.size()];
                    int i = 0;
                    for(Contact gcontact : group)
                    {
                        numbers[i] = I18n.normalizeMsisdnApi(gcontact.getNumber());
                        i++;
                    }

                    avatar = ColoredAvatarUtil.create(context, contact.getName(), numbers);
                    avatar = ThemeUtil.createRoundBitmap(avatar);
                }
                else if(avatar == null)
                {
                    avatar = ColoredAvatarUtil.create(context, contact.getName(), I18n.normalizeMsisdnApi(contact.getNumber()));
                    avatar = ThemeUtil.createRoundBitmap(avatar);
                }
            }
        }
        
        if(avatar != null)
        {
            contact.setAvatar(avatar);
            contact.setAvatarLoaded(true);
        }
        
        return avatar;
    }
    
    /**
     * One row of the usage provider, keyed by address. Only timesContacted and lastTimeContacted
     * are copied onto contacts.
     */
    private class ContactUsage
    {
        private int id;
        private String address;
        private int timesContacted;
        private int lastTimeContacted;
    }
    
    /**
     * Replaces the usage cache on every call, first deleting provider rows older than a week and
     * then reading all remaining rows. 604800 is 7 × 24 × 3600 seconds, so at a clock of 1,000,000
     * seconds, rows with last_time_contacted below 395,200 are removed. On any error the exception
     * is logged, and the cache keeps the rows read so far, possibly none.
     */
    public void loadContactUsage()
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("load contact usage");
        }
        
        contactUsageCache = new Cache<String,ContactUsage>();
        // entries not contacted within the last 7 days (in seconds)
        final String DELETE_WHERE = "last_time_contacted<"+(((int)(System.currentTimeMillis()/1000))-604800);            
        
        Cursor cursor = null;
        try
        {
            // delete unused entries
            contactApi.getContentResolver().delete(ContactUsageProvider.ContactUsage.getContentUri(), DELETE_WHERE, null);
            
            cursor = contactApi.getContentResolver().query(ContactUsageProvider.ContactUsage.getContentUri(), null, null, null, null);
            // A null cursor from the query throws here and lands in the catch block, leaving the
            // cache empty.
            while(cursor.moveToNext())
            {
                ContactUsage contactUsage = new ContactUsage();
                contactUsage.id = cursor.getInt(cursor.getColumnIndex("_id"));
                contactUsage.address = cursor.getString(cursor.getColumnIndex("address"));
                contactUsage.timesContacted = cursor.getInt(cursor.getColumnIndex("times_contacted"));
                contactUsage.lastTimeContacted = cursor.getInt(cursor.getColumnIndex("last_time_contacted"));
                
                // Rows sharing an address overwrite one another, so the last one read wins.
                contactUsageCache.set(contactUsage.address, contactUsage);
            }
        }
        catch(Exception e)
        {
            logger.error("couldn't load contact usage", e);
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
    }
    
    /**
     * String.matches tests the whole address, so it must be exactly the prefix followed by one or
     * more digits. Prefix plus "12" is a group chat; prefix plus "12x", or text before the prefix,
     * is not.
     */
    public boolean isAddressGroupChat(String address)
    {
        if(address == null)
        {
            return false;
        }
        
        String prefix = context.getResources().getString(R.string.group_prefix);
        return address.matches(prefix+"\\d+");
    }
    
    /**
     * Looser than isAddressGroupChat: the prefix may appear anywhere, and everything after its
     * first occurrence must parse as an int. Prefix plus "12" gives 12, while a missing prefix,
     * trailing text or a value beyond int range gives 0. A null address throws a
     * NullPointerException.
     */
    public int getGroupId(String address)
    {
        String prefix = context.getResources().getString(R.string.group_prefix);
        int pos = address.indexOf(prefix);
        if(pos >= 0)
        {
            try
            {
                return Integer.valueOf(address.substring(pos+prefix.length()));
            }
            catch(Exception e)
            {
                // Integer.valueOf failed
            }
        }
        
        return 0;
    }

    public CharSequence getSubtitle(Contact contact)
    {
        return getSubtitle(contact, null);
    }
    
    /**
     * Group chats show defaultSubtitle only when the group_display_address resource is true, and
     * nothing otherwise. Other contacts fall back to their number when no default is given.
     */
    public CharSequence getSubtitle(Contact contact, CharSequence defaultSubtitle)
    {
        CharSequence subtitle;
        if(contact.isGroupChat())
        {
            if(!context.getResources().getBoolean(R.bool.group_display_address))
            {
                subtitle = null;
            }
            else
            {
                subtitle = defaultSubtitle;
            }
        }
        else
        {
            subtitle = defaultSubtitle == null ? contact.getNumber() : defaultSubtitle;
        }
        
        return subtitle;
    }

    /**
     * A single-entry list resolves that entry, replacing a number-only placeholder in the caller's
     * list with the looked-up contact and loading its avatar if needed. Other lists are joined
     * with semicolons, so numbers A and B become "A;B". The joined string is normalized and looked
     * up as one address through getContact, whose branch order decides how it is handled. An empty
     * list also takes this path.
     */
    public Contact getContact(ContactList contacts)
    {
        Contact contact = null;
        if(contacts.size() == 1)
        {
            if(contacts.isNumberOnly())
            {
                contact = getContact(contacts.get(0).getNumber(), false);
                contacts.set(0, contact);
            }
            contact = contacts.get(0);
            if(!contact.isAvatarLoaded())
            {
                loadAvatar(contact, null);
            }
        }
        else
        {
            StringBuilder numbers = new StringBuilder();
            for(int i = 0, l = contacts.size(); i < l; i++)
            {
                if(numbers.length() > 0)
                {
                    numbers.append(";");
                }
                numbers.append(contacts.get(i).getNumber());
            }
            contact = getContact(I18n.normalizeMsisdn(numbers.toString(), true), false);
        }

        return contact;
    }
}
