/*
 * Decides, when an instance is built, whether the application runs as registered, as upgradeable
 * from an older license, or as neither, and lets a new key be entered later. The constructor tries
 * the key stored in user preferences first and then two license.info resources bundled with the
 * classes, and it stops as soon as one of them sets isRegistered. A preference key is split at '-'
 * into an id and a verify part. It is then checked by hashing, with MD5, one of the Main.k1 to
 * Main.k6 byte arrays followed by the hex-decoded id, and comparing the first 8 hex characters of
 * the digest with the verify part. A bundled file is checked the same way, but over the whole
 * file's bytes and against a stored license.hash. The isRegistered and isUpgradeable flags are
 * shared by every step, and a static table of refunded keys can cancel a preference key that would
 * otherwise count as registered.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Each instance holds the outcome of one evaluation, run in its constructor. After that the two
 * flags change only through setRegistrationKey, because both loaders are private and are called
 * only from the constructor.
 */
public class LicenseInfo {
	
	/**
	 * Set true when a key or bundled hash matches an older secret but not the current one. Three
	 * places set it: loadUserLicenseInfo, loadJarLicenseInfo and the pre-2008 range case in
	 * setRegistrationKey. Only the refund check and a missing preference key set it back to false.
	 */
	private boolean isUpgradeable = false;
	/**
	 * The result exposed by isRegistered(). It becomes true only through verify2015Key (which also
	 * accepts 2014 keys and, for "AAPL"-prefixed keys, every older generation), through a bundled
	 * hash matching k6 or k5, or through setRegistrationKey.
	 */
	private boolean isRegistered = false;
	/**
	 * Receives the parsed contents of a bundled license.info through readFrom. It is filled before
	 * that file's hash is verified, so it can hold data even when the file is not accepted.
	 */
	private StreamTable licenseInfo;
	
	/**
	 * Supplies the preferences read by getLicenseKey and the savePreferences call in
	 * setRegistrationKey. If it is null, the constructor's preference lookup fails inside a
	 * catch-all and is ignored, but setRegistrationKey would throw for a key that passes
	 * verify2015Key.
	 */
	private Main main = null;
	
	
	/**
	 * Used as a set: only containsKey is consulted, and every value is Boolean.TRUE.
	 * hasBeenRefunded upper-cases and trims its input before the lookup, so an entry matches only
	 * if it is stored here in upper case with no surrounding spaces. The map is filled once in the
	 * static initializer and only read afterwards.
	 */
	private static final HashMap<String,Boolean> refundedKeys = new HashMap<String,Boolean>();

	static {
		
		/* refunded keys */
		refundedKeys.put("B1000015-95A2B670",Boolean.TRUE);
		// Each entry has the same id-dash-verify shape that the verify methods split on '-'. To
		// revoke another key, add one more put with its upper-case form. Nothing parses these
		// strings; the match is exact string equality on the normalized key.
		refundedKeys.put("B1000063-12E4CBF4",Boolean.TRUE);
		refundedKeys.put("B1000093-A40AB102",Boolean.TRUE);
		refundedKeys.put("B1000101-9B2EABF6",Boolean.TRUE);
		refundedKeys.put("B1000140-BBA47906",Boolean.TRUE);
		refundedKeys.put("B1000144-1BFCFDCD",Boolean.TRUE);
		refundedKeys.put("B1000149-E05DA270",Boolean.TRUE);
		refundedKeys.put("B1000220-425F4380",Boolean.TRUE);
		refundedKeys.put("B1000311-45888831",Boolean.TRUE);
		refundedKeys.put("B1000313-4DFE846F",Boolean.TRUE);
		refundedKeys.put("B1000321-A4FE5ACD",Boolean.TRUE);
		refundedKeys.put("B1000351-85726EBF",Boolean.TRUE);
		refundedKeys.put("B1000378-0561784F",Boolean.TRUE);
		refundedKeys.put("B1000396-A74CF0C4",Boolean.TRUE);
		refundedKeys.put("B1000416-32E0D3A9",Boolean.TRUE);
		refundedKeys.put("B1000459-527CDE36",Boolean.TRUE);
		refundedKeys.put("B1000513-D8831EFE",Boolean.TRUE);
		refundedKeys.put("B1000530-905CDA0B",Boolean.TRUE);
		refundedKeys.put("B1000649-D546470C",Boolean.TRUE);
		refundedKeys.put("B1000653-6B98322B",Boolean.TRUE);
		refundedKeys.put("B1000657-DCB83659",Boolean.TRUE);
		refundedKeys.put("B1000676-B683D71D",Boolean.TRUE);
		refundedKeys.put("B1000689-9F5E11BF",Boolean.TRUE);
		refundedKeys.put("B1000706-4F180F67",Boolean.TRUE);
		refundedKeys.put("B1000795-4DA65496",Boolean.TRUE);
		refundedKeys.put("B1000823-7F8CCEB9",Boolean.TRUE);
		refundedKeys.put("B1000848-79EDE515",Boolean.TRUE);
		refundedKeys.put("B1000946-DA7A4178",Boolean.TRUE);
		refundedKeys.put("B1000958-60F47BC6",Boolean.TRUE);
		refundedKeys.put("B1000961-9BF82A25",Boolean.TRUE);
		refundedKeys.put("B1001624-58D84710",Boolean.TRUE);
		refundedKeys.put("B1002157-7B8807A5",Boolean.TRUE);
		refundedKeys.put("B1002496-CB2A5729",Boolean.TRUE);
		refundedKeys.put("B1002532-92557F6F",Boolean.TRUE);
		refundedKeys.put("B1002537-84D59A1A",Boolean.TRUE);
		refundedKeys.put("B1002698-1A1FF8D7",Boolean.TRUE);
		refundedKeys.put("B1002735-6C083772",Boolean.TRUE);
		refundedKeys.put("B1002760-A7C036B0",Boolean.TRUE);
		refundedKeys.put("B1002794-D9BC084E",Boolean.TRUE);
		refundedKeys.put("B1002807-8437A35A",Boolean.TRUE);
		refundedKeys.put("B1002900-D4817D41",Boolean.TRUE);
		refundedKeys.put("B1002916-CC658943",Boolean.TRUE);
		refundedKeys.put("B1002931-6321F90D",Boolean.TRUE);
		refundedKeys.put("B1002952-5F945522",Boolean.TRUE);
		refundedKeys.put("B1002953-40AF89A0",Boolean.TRUE);
		refundedKeys.put("B1002968-97213B3C",Boolean.TRUE);
		refundedKeys.put("B1002986-942E0223",Boolean.TRUE);
		refundedKeys.put("B1003043-F0EC0DE8",Boolean.TRUE);
		refundedKeys.put("B1003050-6E35D911",Boolean.TRUE);
		refundedKeys.put("B1003058-BF1E8923",Boolean.TRUE);
		refundedKeys.put("B1003061-B5713DB8",Boolean.TRUE);
		refundedKeys.put("B1003065-BE580708",Boolean.TRUE);
		refundedKeys.put("B1003096-D0A5766C",Boolean.TRUE);
		refundedKeys.put("B1003105-E3199565",Boolean.TRUE);
		refundedKeys.put("B1003107-07260FD9",Boolean.TRUE);
		refundedKeys.put("B1003132-C97A6108",Boolean.TRUE);
		refundedKeys.put("B1003144-70B3E81A",Boolean.TRUE);
		refundedKeys.put("B1003164-01F0EE11",Boolean.TRUE);
		refundedKeys.put("B1003173-49CF12DD",Boolean.TRUE);
		refundedKeys.put("B1003186-740B51F0",Boolean.TRUE);
		refundedKeys.put("B1003195-E3A6A8BB",Boolean.TRUE);
		refundedKeys.put("B1003200-BDA184E0",Boolean.TRUE);
		refundedKeys.put("B1003207-E45CE893",Boolean.TRUE);
		refundedKeys.put("B1003217-FC9CF839",Boolean.TRUE);
		refundedKeys.put("B1003234-0195703F",Boolean.TRUE);
		refundedKeys.put("B1003306-D17EA6DD",Boolean.TRUE);
		refundedKeys.put("B1003333-9CB7DAA2",Boolean.TRUE);
		refundedKeys.put("B1003339-2AD7854F",Boolean.TRUE);
		refundedKeys.put("B1003346-2DBBF5F4",Boolean.TRUE);
		refundedKeys.put("B1003357-D8F81236",Boolean.TRUE);
		refundedKeys.put("B1003374-BB21DAEB",Boolean.TRUE);
		refundedKeys.put("B1003396-C9708DC4",Boolean.TRUE);
		refundedKeys.put("B1003536-7FECD758",Boolean.TRUE);
		refundedKeys.put("B1003607-E3865B8B",Boolean.TRUE);
		refundedKeys.put("B1003640-94910D3C",Boolean.TRUE);
		refundedKeys.put("B1003661-43F1C1AA",Boolean.TRUE);
		refundedKeys.put("B1003681-EC62464B",Boolean.TRUE);
		refundedKeys.put("B1003926-1DD5B4C8",Boolean.TRUE);
		refundedKeys.put("B1003940-DCCB9BB7",Boolean.TRUE);
		refundedKeys.put("B1003953-E1D0D802",Boolean.TRUE);
		refundedKeys.put("B1003967-5180C30C",Boolean.TRUE);
		refundedKeys.put("B1003970-6CE60787",Boolean.TRUE);
		refundedKeys.put("B1003990-4898E675",Boolean.TRUE);
		refundedKeys.put("B1003993-A17BD3BA",Boolean.TRUE);
		refundedKeys.put("B1004101-C7A0D8E0",Boolean.TRUE);
		refundedKeys.put("B1004146-EEA5F7D8",Boolean.TRUE);
		refundedKeys.put("B1004206-2A013AF2",Boolean.TRUE);
		refundedKeys.put("B1004211-669BF46E",Boolean.TRUE);
		refundedKeys.put("B1004213-CA8966D4",Boolean.TRUE);
		refundedKeys.put("B1004325-90032DC5",Boolean.TRUE);
		refundedKeys.put("B1004337-88D35220",Boolean.TRUE);
		refundedKeys.put("B1004358-1B5FD3C6",Boolean.TRUE);
		refundedKeys.put("B1004415-28B3B679",Boolean.TRUE);
		refundedKeys.put("B1004419-0EA30E51",Boolean.TRUE);
		refundedKeys.put("B1004466-36D6D86C",Boolean.TRUE);
		refundedKeys.put("B1004479-8ED2DC17",Boolean.TRUE);
		refundedKeys.put("B1004500-414ED3F5",Boolean.TRUE);
		refundedKeys.put("B1004502-8A9F7F3F",Boolean.TRUE);
		refundedKeys.put("B1005768-5C15E7AD",Boolean.TRUE);
		refundedKeys.put("B1005818-AD8CFC02",Boolean.TRUE);
		refundedKeys.put("B1005825-84F7F7F9",Boolean.TRUE);
		refundedKeys.put("B1005828-8F2EED0A",Boolean.TRUE);
		refundedKeys.put("B1005864-8B80D3A1",Boolean.TRUE);
		refundedKeys.put("B1005960-005B99B0",Boolean.TRUE);
		refundedKeys.put("B1005980-A09602F1",Boolean.TRUE);
		refundedKeys.put("B1006096-C8F6A8A9",Boolean.TRUE);
		refundedKeys.put("B1006156-774979C5",Boolean.TRUE);
		refundedKeys.put("B1006189-90C9015D",Boolean.TRUE);
		refundedKeys.put("B1006219-01727D30",Boolean.TRUE);
		refundedKeys.put("B1006293-80D0FFA6",Boolean.TRUE);
		refundedKeys.put("B1006366-483C9A83",Boolean.TRUE);
		refundedKeys.put("B1006388-EF6467E3",Boolean.TRUE);
		refundedKeys.put("B1006419-F5638092",Boolean.TRUE);
		refundedKeys.put("B1006476-A26F89B3",Boolean.TRUE);
		refundedKeys.put("B1006496-58EB4878",Boolean.TRUE);
		refundedKeys.put("B1006620-92C90DD6",Boolean.TRUE);
		refundedKeys.put("B1006648-E2D5EB22",Boolean.TRUE);
		refundedKeys.put("B1006657-8D4F2F73",Boolean.TRUE);
		refundedKeys.put("B1006659-89F1CBB4",Boolean.TRUE);
		refundedKeys.put("B1006671-6D206AFD",Boolean.TRUE);
		refundedKeys.put("B1006683-B9336B13",Boolean.TRUE);
		refundedKeys.put("B1006785-85141777",Boolean.TRUE);
		refundedKeys.put("B1006803-A684786C",Boolean.TRUE);
		refundedKeys.put("B1006822-0367583D",Boolean.TRUE);
		refundedKeys.put("B1006832-68B8953A",Boolean.TRUE);
		refundedKeys.put("B1006903-7F43FB1B",Boolean.TRUE);
		refundedKeys.put("B1006938-B3301334",Boolean.TRUE);
		refundedKeys.put("B1006965-7BB9E6C0",Boolean.TRUE);
		refundedKeys.put("B1006993-53F573AA",Boolean.TRUE);
		refundedKeys.put("B1007004-04BC1E14",Boolean.TRUE);
		refundedKeys.put("B1007029-A6CC0B4F",Boolean.TRUE);
		refundedKeys.put("B1007065-B543BE79",Boolean.TRUE);
		refundedKeys.put("B1007096-C3DA761F",Boolean.TRUE);
		refundedKeys.put("B1007160-8BF5ADF2",Boolean.TRUE);
		refundedKeys.put("B1007179-4E430F48",Boolean.TRUE);
		refundedKeys.put("B1007186-40AFAD93",Boolean.TRUE);
		refundedKeys.put("B1007297-710AFCAA",Boolean.TRUE);
		refundedKeys.put("B1007308-EED5BF6B",Boolean.TRUE);
		refundedKeys.put("B1007341-63CBA04D",Boolean.TRUE);
		refundedKeys.put("B1007346-3F420C14",Boolean.TRUE);
		refundedKeys.put("B1007363-7072C453",Boolean.TRUE);
		refundedKeys.put("B1007408-5A893B7F",Boolean.TRUE);
		refundedKeys.put("B1007448-B17903BC",Boolean.TRUE);
		refundedKeys.put("B1007460-7F17AFDA",Boolean.TRUE);
		refundedKeys.put("B1007468-C09E50DD",Boolean.TRUE);
		refundedKeys.put("B1007497-75D29D19",Boolean.TRUE);
		refundedKeys.put("B1007543-84BB999D",Boolean.TRUE);
		refundedKeys.put("B1007566-8821038F",Boolean.TRUE);
		refundedKeys.put("B1007605-F98DA078",Boolean.TRUE);
		refundedKeys.put("B1007608-5EC0CAC5",Boolean.TRUE);
		refundedKeys.put("B1007671-8684A7EE",Boolean.TRUE);
		refundedKeys.put("B1007728-88D66599",Boolean.TRUE);
		refundedKeys.put("B1007760-8F9E911F",Boolean.TRUE);
		refundedKeys.put("B1007775-8EF1BDC9",Boolean.TRUE);
		refundedKeys.put("B1007817-EEADC90C",Boolean.TRUE);
		refundedKeys.put("B1007839-0D13D6D8",Boolean.TRUE);
		refundedKeys.put("B1007880-4EB38D3D",Boolean.TRUE);
		refundedKeys.put("B1007913-BA2D1B6B",Boolean.TRUE);
		refundedKeys.put("B1007917-009092ED",Boolean.TRUE);
		refundedKeys.put("B1007946-33EB3533",Boolean.TRUE);
		refundedKeys.put("B1008097-1374789D",Boolean.TRUE);
		refundedKeys.put("B1008179-AC3D00AC",Boolean.TRUE);
		refundedKeys.put("B1008270-AE424CB7",Boolean.TRUE);
		refundedKeys.put("B1008349-B65E2CBF",Boolean.TRUE);
		refundedKeys.put("B1008478-E585A9A1",Boolean.TRUE);
		refundedKeys.put("B1008507-2FF009C3",Boolean.TRUE);
		refundedKeys.put("B1008647-3580EB25",Boolean.TRUE);
		refundedKeys.put("B1008697-4DFFCA7A",Boolean.TRUE);
		refundedKeys.put("B1008710-C7B88C04",Boolean.TRUE);
		refundedKeys.put("B1008776-E4C5D130",Boolean.TRUE);
		refundedKeys.put("B1008866-0E095435",Boolean.TRUE);
		refundedKeys.put("B1008891-FB98DC54",Boolean.TRUE);
		refundedKeys.put("B1008938-D36D5937",Boolean.TRUE);
		refundedKeys.put("B1008949-58FA4629",Boolean.TRUE);
		refundedKeys.put("B1009000-87AD7844",Boolean.TRUE);
		refundedKeys.put("B1009038-AA1316A0",Boolean.TRUE);
		refundedKeys.put("B1009043-EAD3A85B",Boolean.TRUE);
		refundedKeys.put("B1009057-6ECCC1E7",Boolean.TRUE);
		refundedKeys.put("B1009060-3354217D",Boolean.TRUE);
		refundedKeys.put("B1009074-EC7AA47B",Boolean.TRUE);
		refundedKeys.put("B1009113-7AF4550E",Boolean.TRUE);
		refundedKeys.put("B1009121-A9914551",Boolean.TRUE);
		refundedKeys.put("B1009144-D17EEDA7",Boolean.TRUE);
		refundedKeys.put("B1009153-82DC78F1",Boolean.TRUE);
		refundedKeys.put("B1009169-D9943E4C",Boolean.TRUE);
		refundedKeys.put("B1009232-2D3DFF78",Boolean.TRUE);
		refundedKeys.put("B1009255-04C0740D",Boolean.TRUE);
		refundedKeys.put("B1009308-29D21A08",Boolean.TRUE);
		refundedKeys.put("B1009320-22A346DB",Boolean.TRUE);
		refundedKeys.put("B1009344-8DDC6CB6",Boolean.TRUE);
		refundedKeys.put("B1009365-5EB839F3",Boolean.TRUE);
		refundedKeys.put("B1009394-E9716959",Boolean.TRUE);
		refundedKeys.put("B1009401-30623E2C",Boolean.TRUE);
		refundedKeys.put("B1009413-A7ADDB1B",Boolean.TRUE);
		refundedKeys.put("B1009441-D552076C",Boolean.TRUE);
		refundedKeys.put("B1009443-89C268DB",Boolean.TRUE);
		refundedKeys.put("B1009459-EF493B33",Boolean.TRUE);
		refundedKeys.put("B1009480-352F5758",Boolean.TRUE);
		refundedKeys.put("B1009485-75186287",Boolean.TRUE);
		refundedKeys.put("B1009518-82BF14FD",Boolean.TRUE);
		refundedKeys.put("B1009563-757F342F",Boolean.TRUE);
		refundedKeys.put("B1009608-C364659B",Boolean.TRUE);
		refundedKeys.put("B1009615-5F1B8A00",Boolean.TRUE);
		refundedKeys.put("B1009661-EF1DC77E",Boolean.TRUE);
		refundedKeys.put("B1009724-B23F4F67",Boolean.TRUE);
		refundedKeys.put("B1009729-0D5A488E",Boolean.TRUE);
		refundedKeys.put("B1009731-C7ED2677",Boolean.TRUE);
		refundedKeys.put("B1009764-B5218063",Boolean.TRUE);
		refundedKeys.put("B1009774-D40BCF13",Boolean.TRUE);
		refundedKeys.put("B1009782-10F13DD0",Boolean.TRUE);
		refundedKeys.put("B1009797-70A71A4A",Boolean.TRUE);
		refundedKeys.put("B1009833-708D572C",Boolean.TRUE);
		refundedKeys.put("B1009834-2F044F56",Boolean.TRUE);
		refundedKeys.put("B1009884-7D2A2748",Boolean.TRUE);
		refundedKeys.put("B1009915-63A3C99D",Boolean.TRUE);
		refundedKeys.put("B1009920-2E71F5CB",Boolean.TRUE);
		refundedKeys.put("B1009950-ACA5685C",Boolean.TRUE);
		refundedKeys.put("B1009988-44C34431",Boolean.TRUE);
		refundedKeys.put("B1010036-48BC0733",Boolean.TRUE);
		refundedKeys.put("B1010077-8E0AD8E2",Boolean.TRUE);
		refundedKeys.put("B1010101-01FBF022",Boolean.TRUE);
		refundedKeys.put("B1010260-088906AB",Boolean.TRUE);
		refundedKeys.put("B1010284-D55C73F0",Boolean.TRUE);
		refundedKeys.put("B1010330-7B77BBEC",Boolean.TRUE);
		refundedKeys.put("B1010863-0758C268",Boolean.TRUE);
		refundedKeys.put("B1010923-9A01062A",Boolean.TRUE);
		refundedKeys.put("B1011013-86B5BC2C",Boolean.TRUE);
		refundedKeys.put("B1011377-31C5DC01",Boolean.TRUE);
		refundedKeys.put("B1011412-569434EB",Boolean.TRUE);
		refundedKeys.put("B1011413-59C59AD0",Boolean.TRUE);
		refundedKeys.put("B1011425-17484213",Boolean.TRUE);
		refundedKeys.put("B1011483-B1ECB546",Boolean.TRUE);
		refundedKeys.put("B1011518-610A482B",Boolean.TRUE);
		refundedKeys.put("B1011562-C9134ED3",Boolean.TRUE);
		refundedKeys.put("B1011626-D04BA894",Boolean.TRUE);
		refundedKeys.put("B1011637-DD9F11BF",Boolean.TRUE);
		refundedKeys.put("B101524-48E0DAF3",Boolean.TRUE);
		refundedKeys.put("B101561-DACD4A88",Boolean.TRUE);
		refundedKeys.put("B101564-04A6AAD2",Boolean.TRUE);
		refundedKeys.put("B1017528-C2D72D7B",Boolean.TRUE);
		refundedKeys.put("B1017534-990E0986",Boolean.TRUE);
		refundedKeys.put("B1017574-9C62A692",Boolean.TRUE);
		refundedKeys.put("B1017635-E64CF5D8",Boolean.TRUE);
		refundedKeys.put("B1017791-2F2FFD68",Boolean.TRUE);
		refundedKeys.put("B1017792-D3FA3F6D",Boolean.TRUE);
		refundedKeys.put("B1017888-B38C2253",Boolean.TRUE);
		refundedKeys.put("B1017927-F244E913",Boolean.TRUE);
		refundedKeys.put("B1017932-CD7A8E94",Boolean.TRUE);
		refundedKeys.put("B1017933-CCD00F09",Boolean.TRUE);
		refundedKeys.put("B1017950-5CFE9929",Boolean.TRUE);
		refundedKeys.put("B1018010-F5C4B0EC",Boolean.TRUE);
		refundedKeys.put("B1018023-615E72B2",Boolean.TRUE);
		refundedKeys.put("B1018065-2FD1DBDA",Boolean.TRUE);
		refundedKeys.put("B1018290-B3FBDF84",Boolean.TRUE);
		refundedKeys.put("B1018294-B9776BEB",Boolean.TRUE);
		refundedKeys.put("B1018371-D69D874E",Boolean.TRUE);
		refundedKeys.put("B1018376-4A4B67C5",Boolean.TRUE);
		refundedKeys.put("B1018377-519A5167",Boolean.TRUE);
		refundedKeys.put("B1018391-368713A8",Boolean.TRUE);
		refundedKeys.put("B1018407-1049A06E",Boolean.TRUE);
		refundedKeys.put("B1018418-9A9B31B7",Boolean.TRUE);
		refundedKeys.put("B1018430-297F598C",Boolean.TRUE);
		refundedKeys.put("B1018505-290A5259",Boolean.TRUE);
		refundedKeys.put("B1018509-F5F882FC",Boolean.TRUE);
		refundedKeys.put("B1018555-D720EE7C",Boolean.TRUE);
		refundedKeys.put("B1018607-C5091CF5",Boolean.TRUE);
		refundedKeys.put("B1018611-EED147D9",Boolean.TRUE);
		refundedKeys.put("B1018614-DFC87CC4",Boolean.TRUE);
		refundedKeys.put("B1018660-1EED4EFC",Boolean.TRUE);
		refundedKeys.put("B1018684-9CA74CEF",Boolean.TRUE);
		refundedKeys.put("B1018694-00CDC8C6",Boolean.TRUE);
		refundedKeys.put("B1018700-B52DAFA5",Boolean.TRUE);
		refundedKeys.put("B1018714-5F9E1293",Boolean.TRUE);
		refundedKeys.put("B1018804-5914935C",Boolean.TRUE);
		refundedKeys.put("B1018820-C65F8E0F",Boolean.TRUE);
		refundedKeys.put("B1018821-E4409756",Boolean.TRUE);
		refundedKeys.put("B1018828-FAC8EEC7",Boolean.TRUE);
		refundedKeys.put("B1018883-4B4402CC",Boolean.TRUE);
		refundedKeys.put("B1018935-61F8CD71",Boolean.TRUE);
		refundedKeys.put("B1018979-4A0F9457",Boolean.TRUE);
		refundedKeys.put("B1019024-902121E4",Boolean.TRUE);
		refundedKeys.put("B1019061-4C9F142E",Boolean.TRUE);
		refundedKeys.put("B1019062-6B96B767",Boolean.TRUE);
		refundedKeys.put("B1019065-2B7FFD83",Boolean.TRUE);
		refundedKeys.put("B1019204-C59CF18B",Boolean.TRUE);
		refundedKeys.put("B1019214-9E7F4C9B",Boolean.TRUE);
		refundedKeys.put("B1019229-C5D1AD59",Boolean.TRUE);
		refundedKeys.put("B1019231-959ED56D",Boolean.TRUE);
		refundedKeys.put("B1019311-6BDF7A6C",Boolean.TRUE);
		refundedKeys.put("B1019329-8212CD1A",Boolean.TRUE);
		refundedKeys.put("B1019340-5C43FDB5",Boolean.TRUE);
		refundedKeys.put("B1019348-CA9B09CD",Boolean.TRUE);
		refundedKeys.put("B1019378-94A411F0",Boolean.TRUE);
		refundedKeys.put("B1019487-BB852862",Boolean.TRUE);
		refundedKeys.put("B1019492-131EAABC",Boolean.TRUE);
		refundedKeys.put("B1019533-65DA98D3",Boolean.TRUE);
		refundedKeys.put("B1019556-2EE1479D",Boolean.TRUE);
		refundedKeys.put("B1019635-BD165CF1",Boolean.TRUE);
		refundedKeys.put("B1019665-B8330D60",Boolean.TRUE);
		refundedKeys.put("B1019702-151CF58D",Boolean.TRUE);
		refundedKeys.put("B1019754-52D27211",Boolean.TRUE);
		refundedKeys.put("B1019908-1723BE89",Boolean.TRUE);
		refundedKeys.put("B1020002-EFD8F3F4",Boolean.TRUE);
		refundedKeys.put("B1020044-D6910B86",Boolean.TRUE);
		refundedKeys.put("B1020085-47511B6B",Boolean.TRUE);
		refundedKeys.put("B1020150-65538587",Boolean.TRUE);
		refundedKeys.put("B1020154-FB2DF09F",Boolean.TRUE);
		refundedKeys.put("B1020289-35BF365D",Boolean.TRUE);
		refundedKeys.put("B1020293-9C7B81F7",Boolean.TRUE);
		refundedKeys.put("B1020383-032EB9EE",Boolean.TRUE);
		refundedKeys.put("B1020384-3038058F",Boolean.TRUE);
		refundedKeys.put("B1020414-6E9261C9",Boolean.TRUE);
		refundedKeys.put("B1020458-278AE398",Boolean.TRUE);
		refundedKeys.put("B1020549-783C3DB4",Boolean.TRUE);
		refundedKeys.put("B1020563-C3809B32",Boolean.TRUE);
		refundedKeys.put("B1020565-EA176494",Boolean.TRUE);
		refundedKeys.put("B1020606-A8219FFC",Boolean.TRUE);
		refundedKeys.put("B1020718-35D09AA2",Boolean.TRUE);
		refundedKeys.put("B1020739-1D4A66EF",Boolean.TRUE);
		refundedKeys.put("B1020746-49DA2D12",Boolean.TRUE);
		refundedKeys.put("B1020748-A8D95921",Boolean.TRUE);
		refundedKeys.put("B1020766-887A7A55",Boolean.TRUE);
		refundedKeys.put("B1020777-0D9A9FA6",Boolean.TRUE);
		refundedKeys.put("B1020798-DB08CDA7",Boolean.TRUE);
		refundedKeys.put("B1020801-A4CD1279",Boolean.TRUE);
		refundedKeys.put("B1020808-61FB69D5",Boolean.TRUE);
		refundedKeys.put("B1020829-9A442345",Boolean.TRUE);
		refundedKeys.put("B1020852-C242106F",Boolean.TRUE);
		refundedKeys.put("B1020933-808077B9",Boolean.TRUE);
		refundedKeys.put("B1021065-D4DF3451",Boolean.TRUE);
		refundedKeys.put("B1021083-F8FAD987",Boolean.TRUE);
		refundedKeys.put("B1021129-AA23BB87",Boolean.TRUE);
		refundedKeys.put("B1021267-6E2AAF22",Boolean.TRUE);
		refundedKeys.put("B1021306-6A22CDA9",Boolean.TRUE);
		refundedKeys.put("B1021312-D57E5AD0",Boolean.TRUE);
		refundedKeys.put("B1021332-99822870",Boolean.TRUE);
		refundedKeys.put("B1021348-1164EA4A",Boolean.TRUE);
		refundedKeys.put("B1021355-0FFDAE17",Boolean.TRUE);
		refundedKeys.put("B1021411-EFA65024",Boolean.TRUE);
		refundedKeys.put("B1021421-88057221",Boolean.TRUE);
		refundedKeys.put("B1021511-A6A12AC9",Boolean.TRUE);
		refundedKeys.put("B1021598-6EC07C94",Boolean.TRUE);
		refundedKeys.put("B1021626-E59DBC72",Boolean.TRUE);
		refundedKeys.put("B1021660-1B018DDE",Boolean.TRUE);
		refundedKeys.put("B1021688-2BE5CCAA",Boolean.TRUE);
		refundedKeys.put("B1021714-5FCB7B40",Boolean.TRUE);
		refundedKeys.put("B1021721-F802351A",Boolean.TRUE);
		refundedKeys.put("B1021734-B6B71AA5",Boolean.TRUE);
		refundedKeys.put("B1021835-9278DD18",Boolean.TRUE);
		refundedKeys.put("B1021933-D1763B7D",Boolean.TRUE);
		refundedKeys.put("B1021978-C46158A6",Boolean.TRUE);
		refundedKeys.put("B1022012-D412F350",Boolean.TRUE);
		refundedKeys.put("B1022113-0C94CE44",Boolean.TRUE);
		refundedKeys.put("B1022119-E5099C46",Boolean.TRUE);
		refundedKeys.put("B1022165-AF15C2A8",Boolean.TRUE);
		refundedKeys.put("B1022199-19BCAA86",Boolean.TRUE);
		refundedKeys.put("B1022219-C284B275",Boolean.TRUE);
		refundedKeys.put("B1022258-1583CE32",Boolean.TRUE);
		refundedKeys.put("B1022310-FCD2C3C7",Boolean.TRUE);
		refundedKeys.put("B1022481-DC0C916F",Boolean.TRUE);
		refundedKeys.put("B1022514-010EAD75",Boolean.TRUE);
		refundedKeys.put("B1022518-C8601442",Boolean.TRUE);
		refundedKeys.put("B1022576-FCD996B9",Boolean.TRUE);
		refundedKeys.put("B1022663-5C8C3A19",Boolean.TRUE);
		refundedKeys.put("B1022717-57FBCECC",Boolean.TRUE);
		refundedKeys.put("B1022724-2D7C1167",Boolean.TRUE);
		refundedKeys.put("B1022761-E56118D4",Boolean.TRUE);
		refundedKeys.put("B1022770-CC7B9509",Boolean.TRUE);
		refundedKeys.put("B1022809-356C4752",Boolean.TRUE);
		refundedKeys.put("B1022811-32B73746",Boolean.TRUE);
		refundedKeys.put("B1022850-70D6BBAC",Boolean.TRUE);
		refundedKeys.put("B1022904-13D82DB4",Boolean.TRUE);
		refundedKeys.put("B1023029-24C0299F",Boolean.TRUE);
		refundedKeys.put("B1023110-745FF1DB",Boolean.TRUE);
		refundedKeys.put("B1023125-EF1A69BA",Boolean.TRUE);
		refundedKeys.put("B1023149-431199BA",Boolean.TRUE);
		refundedKeys.put("B1023176-B67F6D0A",Boolean.TRUE);
		refundedKeys.put("B1023216-1C423580",Boolean.TRUE);
		refundedKeys.put("B1023256-DBD030C9",Boolean.TRUE);
		refundedKeys.put("B1023259-7224A283",Boolean.TRUE);
		refundedKeys.put("B1023294-576CAFA5",Boolean.TRUE);
		refundedKeys.put("B1023340-9FEA536C",Boolean.TRUE);
		refundedKeys.put("B1023361-04D03D90",Boolean.TRUE);
		refundedKeys.put("B1023406-3CDBC0D1",Boolean.TRUE);
		refundedKeys.put("B1023417-F2734EA0",Boolean.TRUE);
		refundedKeys.put("B1025456-840F0A83",Boolean.TRUE);
		refundedKeys.put("B1025467-9A513210",Boolean.TRUE);
		refundedKeys.put("B1025481-915CDACF",Boolean.TRUE);
		refundedKeys.put("B1025570-B6B86E3A",Boolean.TRUE);
		refundedKeys.put("B1025674-3B38AEED",Boolean.TRUE);
		refundedKeys.put("B1025825-3FD606DF",Boolean.TRUE);
		refundedKeys.put("B1025887-A5C8E71C",Boolean.TRUE);
		refundedKeys.put("B1025917-DF5A463C",Boolean.TRUE);
		refundedKeys.put("B1026011-DD10DEA9",Boolean.TRUE);
		refundedKeys.put("B1026037-FB641D01",Boolean.TRUE);
		refundedKeys.put("B1026077-E15D240F",Boolean.TRUE);
		refundedKeys.put("B1026082-56CA5AEA",Boolean.TRUE);
		refundedKeys.put("B1026086-96A28F4B",Boolean.TRUE);
		refundedKeys.put("B1026113-132DCE87",Boolean.TRUE);
		refundedKeys.put("B1026137-008EEAFF",Boolean.TRUE);
		refundedKeys.put("B1026142-CA8C47BA",Boolean.TRUE);
		refundedKeys.put("B1026156-B92BCE5D",Boolean.TRUE);
		refundedKeys.put("B1026205-5700D7BF",Boolean.TRUE);
		refundedKeys.put("B1026227-A5D36795",Boolean.TRUE);
		refundedKeys.put("B1026246-D0940559",Boolean.TRUE);
		refundedKeys.put("B1026296-98C3C5F7",Boolean.TRUE);
		refundedKeys.put("B1026312-1FFAAD1E",Boolean.TRUE);
		refundedKeys.put("B1026317-D2C968D3",Boolean.TRUE);
		refundedKeys.put("B1026328-9D085DFA",Boolean.TRUE);
		refundedKeys.put("B1026362-B61C76A0",Boolean.TRUE);
		refundedKeys.put("B1026424-09F64CCF",Boolean.TRUE);
		refundedKeys.put("B1026428-E8A14993",Boolean.TRUE);
		refundedKeys.put("B1026434-4BFB56D4",Boolean.TRUE);
		refundedKeys.put("B1026440-D70FE217",Boolean.TRUE);
		refundedKeys.put("B1029043-7EAD7BAE",Boolean.TRUE);
		refundedKeys.put("B1029199-7A0CB3B9",Boolean.TRUE);
		refundedKeys.put("B1029229-2C43529B",Boolean.TRUE);
		refundedKeys.put("B1029240-98D2C500",Boolean.TRUE);
		refundedKeys.put("B1029259-5C1DB5A4",Boolean.TRUE);
		refundedKeys.put("B1029298-674701E3",Boolean.TRUE);
		refundedKeys.put("B1029319-9A621395",Boolean.TRUE);
		refundedKeys.put("B1029331-D473BE6D",Boolean.TRUE);
		refundedKeys.put("B1029428-B050CFAD",Boolean.TRUE);
		refundedKeys.put("B1029502-67C97AFC",Boolean.TRUE);
		refundedKeys.put("B1029552-C0FA0C13",Boolean.TRUE);
		refundedKeys.put("B1029666-ACB1A0BB",Boolean.TRUE);
		refundedKeys.put("B1029861-C961EEFE",Boolean.TRUE);
		refundedKeys.put("B1029912-83DB83AB",Boolean.TRUE);
		refundedKeys.put("B1029933-5A3EAC90",Boolean.TRUE);
		refundedKeys.put("B1029935-5888217C",Boolean.TRUE);
		refundedKeys.put("B1029955-15588CAC",Boolean.TRUE);
		refundedKeys.put("B1029956-E4632A95",Boolean.TRUE);
		refundedKeys.put("B1029995-79BBAACF",Boolean.TRUE);
		refundedKeys.put("B1030078-2024D876",Boolean.TRUE);
		refundedKeys.put("B1030086-76F844FD",Boolean.TRUE);
		refundedKeys.put("B1030098-76028460",Boolean.TRUE);
		refundedKeys.put("B1030203-8781361B",Boolean.TRUE);
		refundedKeys.put("B1030227-6AB697E7",Boolean.TRUE);
		refundedKeys.put("B1030251-5E62698F",Boolean.TRUE);
		refundedKeys.put("B1030259-606682D7",Boolean.TRUE);
		refundedKeys.put("B1030263-9B39C198",Boolean.TRUE);
		refundedKeys.put("B1030275-6F3CB1C7",Boolean.TRUE);
		refundedKeys.put("B1030276-EBFF0516",Boolean.TRUE);
		refundedKeys.put("B1030292-D3A5C7E4",Boolean.TRUE);
		refundedKeys.put("B1030337-44135EC1",Boolean.TRUE);
		refundedKeys.put("B1030370-96CF5EE0",Boolean.TRUE);
		refundedKeys.put("B1030395-DC141680",Boolean.TRUE);
		refundedKeys.put("B1030451-6E2FABD6",Boolean.TRUE);
		refundedKeys.put("B1030497-0F2BAD36",Boolean.TRUE);
		refundedKeys.put("B1030502-04E50DAC",Boolean.TRUE);
		refundedKeys.put("B1030531-502D1452",Boolean.TRUE);
		refundedKeys.put("B1030538-FF6DBBE0",Boolean.TRUE);
		refundedKeys.put("B1030545-CDD06AB1",Boolean.TRUE);
		refundedKeys.put("B1030551-E7767D0C",Boolean.TRUE);
		refundedKeys.put("B1030559-07F2258E",Boolean.TRUE);
		refundedKeys.put("B1030582-7CDBE3D1",Boolean.TRUE);
		refundedKeys.put("B1030602-AF1195B6",Boolean.TRUE);
		refundedKeys.put("B1030608-1B7D42CF",Boolean.TRUE);
		refundedKeys.put("B1030678-69307BAF",Boolean.TRUE);
		refundedKeys.put("B1030782-0EA6F06B",Boolean.TRUE);
		refundedKeys.put("B1030795-E0A68A52",Boolean.TRUE);
		refundedKeys.put("B1030893-7DFCE8B1",Boolean.TRUE);
		refundedKeys.put("B1030896-01F9A2E6",Boolean.TRUE);
		refundedKeys.put("B1030905-3253F8B1",Boolean.TRUE);
		refundedKeys.put("B1030907-70325350",Boolean.TRUE);
		refundedKeys.put("B1030919-EE6D4FA3",Boolean.TRUE);
		refundedKeys.put("B1030956-204DB776",Boolean.TRUE);
		refundedKeys.put("B1030983-87992F3C",Boolean.TRUE);
		refundedKeys.put("B1031072-22332557",Boolean.TRUE);
		refundedKeys.put("B1031075-82F3DC58",Boolean.TRUE);
		refundedKeys.put("B1031088-217A78A1",Boolean.TRUE);
		refundedKeys.put("B1031258-9B67DA6F",Boolean.TRUE);
		refundedKeys.put("B1031288-93BAF367",Boolean.TRUE);
		refundedKeys.put("B1031347-1A62E1E8",Boolean.TRUE);
		refundedKeys.put("B1031352-F792844E",Boolean.TRUE);
		refundedKeys.put("B1031379-5353668E",Boolean.TRUE);
		refundedKeys.put("B1031488-769C1BBF",Boolean.TRUE);
		refundedKeys.put("B1031499-715C8375",Boolean.TRUE);
		refundedKeys.put("B1031508-4D8C0CBE",Boolean.TRUE);
		refundedKeys.put("B1031543-6E55A6B4",Boolean.TRUE);
		refundedKeys.put("B1031551-C8A3593C",Boolean.TRUE);
		refundedKeys.put("B1031639-3ED73E61",Boolean.TRUE);
		refundedKeys.put("B1031676-347B61FE",Boolean.TRUE);
		refundedKeys.put("B1031691-B224B9B1",Boolean.TRUE);
		refundedKeys.put("B1031723-316572AE",Boolean.TRUE);
		refundedKeys.put("B1031747-8D43710C",Boolean.TRUE);
		refundedKeys.put("B1031823-A672E798",Boolean.TRUE);
		refundedKeys.put("B1031861-70675C3D",Boolean.TRUE);
		refundedKeys.put("B1031957-DB0EE528",Boolean.TRUE);
		refundedKeys.put("B1032045-77F46E35",Boolean.TRUE);
		refundedKeys.put("B1032059-6B026E47",Boolean.TRUE);
		refundedKeys.put("B1032062-B5C5FEBA",Boolean.TRUE);
		refundedKeys.put("B1032105-1C749250",Boolean.TRUE);
		refundedKeys.put("B1032124-01944424",Boolean.TRUE);
		refundedKeys.put("B1032236-3E21B4AD",Boolean.TRUE);
		refundedKeys.put("B1032286-EA9101D4",Boolean.TRUE);
		refundedKeys.put("B1032303-CAC047CF",Boolean.TRUE);
		refundedKeys.put("B1032305-20C71974",Boolean.TRUE);
		refundedKeys.put("B1032368-052AB15A",Boolean.TRUE);
		refundedKeys.put("B1032380-B52D991A",Boolean.TRUE);
		refundedKeys.put("B1032384-306BB5F2",Boolean.TRUE);
		refundedKeys.put("B1032441-AB921676",Boolean.TRUE);
		refundedKeys.put("B1032452-48CB5368",Boolean.TRUE);
		refundedKeys.put("B1032457-A4E9903A",Boolean.TRUE);
		refundedKeys.put("B1032473-C787190F",Boolean.TRUE);
		refundedKeys.put("B1032513-6B373C1B",Boolean.TRUE);
		refundedKeys.put("B1032545-D974CC2C",Boolean.TRUE);
		refundedKeys.put("B1032574-E1C4B6FC",Boolean.TRUE);
		refundedKeys.put("B1032595-991AE11A",Boolean.TRUE);
		refundedKeys.put("B1032646-899F7E13",Boolean.TRUE);
		refundedKeys.put("B1034064-02CC85F9",Boolean.TRUE);
		refundedKeys.put("B1034206-707F89AD",Boolean.TRUE);
		refundedKeys.put("B1034233-61C02F9B",Boolean.TRUE);
		refundedKeys.put("B1034235-CD5757F8",Boolean.TRUE);
		refundedKeys.put("B1034477-8E5D6077",Boolean.TRUE);
		refundedKeys.put("B1034489-97F3EEFB",Boolean.TRUE);
		refundedKeys.put("B1034581-17661267",Boolean.TRUE);
		refundedKeys.put("B1034606-1B06C393",Boolean.TRUE);
		refundedKeys.put("B1034666-BAEB30EC",Boolean.TRUE);
		refundedKeys.put("B1034678-37D2A4EF",Boolean.TRUE);
		refundedKeys.put("B1034791-B95E6F83",Boolean.TRUE);
		refundedKeys.put("B1034817-BD95D27C",Boolean.TRUE);
		refundedKeys.put("B1034881-2B819652",Boolean.TRUE);
		refundedKeys.put("B1034929-D2F30EC4",Boolean.TRUE);
		refundedKeys.put("B1034999-FBBD3865",Boolean.TRUE);
		refundedKeys.put("B1035018-EE6EF62D",Boolean.TRUE);
		refundedKeys.put("B1035134-13603CE9",Boolean.TRUE);
		refundedKeys.put("B1035199-C93188D4",Boolean.TRUE);
		refundedKeys.put("B1035389-5CBD5069",Boolean.TRUE);
		refundedKeys.put("B1035536-22191067",Boolean.TRUE);
		refundedKeys.put("B1035537-C252580E",Boolean.TRUE);
		refundedKeys.put("B1035546-24F8BEDA",Boolean.TRUE);
		refundedKeys.put("B1035598-95E24351",Boolean.TRUE);
		refundedKeys.put("B1035680-24686067",Boolean.TRUE);
		refundedKeys.put("B1035727-174DA0C8",Boolean.TRUE);
		refundedKeys.put("B1035743-3FD76DDE",Boolean.TRUE);
		refundedKeys.put("B1035758-92FE1DC9",Boolean.TRUE);
		refundedKeys.put("B1035786-F6B80EE1",Boolean.TRUE);
		refundedKeys.put("B1035794-01271BC4",Boolean.TRUE);
		refundedKeys.put("B1035805-61F13E3E",Boolean.TRUE);
		refundedKeys.put("B1037337-F9D9C7C5",Boolean.TRUE);
		refundedKeys.put("B1037350-F50D29CD",Boolean.TRUE);
		refundedKeys.put("B1037366-F1A1AE6C",Boolean.TRUE);
		refundedKeys.put("B1037389-F4F00EEB",Boolean.TRUE);
		refundedKeys.put("B1037450-35900F04",Boolean.TRUE);
		refundedKeys.put("B1037469-2DA1FA62",Boolean.TRUE);
		refundedKeys.put("B1037640-5286B80D",Boolean.TRUE);
		refundedKeys.put("B1037717-2A5E0C2C",Boolean.TRUE);
		refundedKeys.put("B1037753-47D3C159",Boolean.TRUE);
		refundedKeys.put("B1037771-4430E5FF",Boolean.TRUE);
		refundedKeys.put("B1037777-777C0CA8",Boolean.TRUE);
		refundedKeys.put("B1037812-6F06A040",Boolean.TRUE);
		refundedKeys.put("B1037817-A6FDF69B",Boolean.TRUE);
		refundedKeys.put("B1037843-F153BFE7",Boolean.TRUE);
		refundedKeys.put("B1037848-9471AF76",Boolean.TRUE);
		refundedKeys.put("B1037850-30D22FC6",Boolean.TRUE);
		refundedKeys.put("B1037891-AD83650D",Boolean.TRUE);
		refundedKeys.put("B1037902-1DCDA54B",Boolean.TRUE);
		refundedKeys.put("B1037924-6E932E8E",Boolean.TRUE);
		refundedKeys.put("B1037981-A61B233B",Boolean.TRUE);
		refundedKeys.put("B1038092-A85A5301",Boolean.TRUE);
		refundedKeys.put("B1038101-2ED96F12",Boolean.TRUE);
		refundedKeys.put("B1038152-322534CD",Boolean.TRUE);
		refundedKeys.put("B1038240-831A31D5",Boolean.TRUE);
		refundedKeys.put("B1038255-9E899CCC",Boolean.TRUE);
		refundedKeys.put("B1038258-2585BA0C",Boolean.TRUE);
		refundedKeys.put("B1038261-004B735A",Boolean.TRUE);
		refundedKeys.put("B1038307-D2AE7BC9",Boolean.TRUE);
		refundedKeys.put("B1038338-E8BA703D",Boolean.TRUE);
		refundedKeys.put("B1038414-228F2924",Boolean.TRUE);
		refundedKeys.put("B1038448-BDB8E58C",Boolean.TRUE);
		refundedKeys.put("B1038453-4CE5B645",Boolean.TRUE);
		refundedKeys.put("B1038532-B702B250",Boolean.TRUE);
		refundedKeys.put("B1038565-9129330C",Boolean.TRUE);
		refundedKeys.put("B1038611-BC7F06DD",Boolean.TRUE);
		refundedKeys.put("B1038661-6FD3B467",Boolean.TRUE);
		refundedKeys.put("B1038724-E4ADBA17",Boolean.TRUE);
		refundedKeys.put("B1038788-F38C0DBA",Boolean.TRUE);
		refundedKeys.put("B1038807-324F29D9",Boolean.TRUE);
		refundedKeys.put("B1038808-B6321A72",Boolean.TRUE);
		refundedKeys.put("B1038820-83F0FEE4",Boolean.TRUE);
		refundedKeys.put("B1038821-10C3E97C",Boolean.TRUE);
		refundedKeys.put("B1038883-5C3DE4A8",Boolean.TRUE);
		refundedKeys.put("B1038929-38C7DD84",Boolean.TRUE);
		refundedKeys.put("B1038978-14256BB8",Boolean.TRUE);
		refundedKeys.put("B1039082-7AEACCB4",Boolean.TRUE);
		refundedKeys.put("B1039122-02F3D508",Boolean.TRUE);
		refundedKeys.put("B1039150-84089325",Boolean.TRUE);
		refundedKeys.put("B1039189-619ADCD9",Boolean.TRUE);
		refundedKeys.put("B1039231-FE457035",Boolean.TRUE);
		refundedKeys.put("B1039275-7C64F40F",Boolean.TRUE);
		refundedKeys.put("B1039323-6D4F6E36",Boolean.TRUE);
		refundedKeys.put("B1040049-6FE4E91A",Boolean.TRUE);
		refundedKeys.put("B1040068-03043FB2",Boolean.TRUE);
		refundedKeys.put("B1040225-94795BF1",Boolean.TRUE);
		refundedKeys.put("B1040278-3766A958",Boolean.TRUE);
		refundedKeys.put("B1040305-73E612B5",Boolean.TRUE);
		refundedKeys.put("B1040348-BDB2927A",Boolean.TRUE);
		refundedKeys.put("B1040500-64411E1A",Boolean.TRUE);
		refundedKeys.put("B1040569-05C02FC9",Boolean.TRUE);
		refundedKeys.put("B1040636-68C8E608",Boolean.TRUE);
		refundedKeys.put("B1040643-DCE30EDF",Boolean.TRUE);
		refundedKeys.put("B1040648-235E03E3",Boolean.TRUE);
		refundedKeys.put("B1040654-AF3C07F8",Boolean.TRUE);
		refundedKeys.put("B1040659-C43C3133",Boolean.TRUE);
		refundedKeys.put("B1040664-2CF814CD",Boolean.TRUE);
		refundedKeys.put("B1040688-D1A98939",Boolean.TRUE);
		refundedKeys.put("B1040735-044C83D9",Boolean.TRUE);
		refundedKeys.put("B1040742-8DE641C6",Boolean.TRUE);
		refundedKeys.put("B1040803-266B046C",Boolean.TRUE);
		refundedKeys.put("B1040873-4ABD6D54",Boolean.TRUE);
		refundedKeys.put("B1040915-3D59A590",Boolean.TRUE);
		refundedKeys.put("B1040926-C9640E4C",Boolean.TRUE);
		refundedKeys.put("B1040977-B32E5DA1",Boolean.TRUE);
		refundedKeys.put("B1041003-C2132B00",Boolean.TRUE);
		refundedKeys.put("B1041153-245B166E",Boolean.TRUE);
		refundedKeys.put("B1041228-F25EEF6A",Boolean.TRUE);
		refundedKeys.put("B1041235-E328849B",Boolean.TRUE);
		refundedKeys.put("B1041236-65ED13BA",Boolean.TRUE);
		refundedKeys.put("B1041241-C12A3381",Boolean.TRUE);
		refundedKeys.put("B1041242-9F3EB331",Boolean.TRUE);
		refundedKeys.put("B1041268-1D3D1AAB",Boolean.TRUE);
		refundedKeys.put("B1041295-3E90352A",Boolean.TRUE);
		refundedKeys.put("B1041338-F5B6394C",Boolean.TRUE);
		refundedKeys.put("B1041370-F40338E5",Boolean.TRUE);
		refundedKeys.put("B1041386-20F8C273",Boolean.TRUE);
		refundedKeys.put("B1041403-0AEC5075",Boolean.TRUE);
		refundedKeys.put("B1041409-1FB968DE",Boolean.TRUE);
		refundedKeys.put("B1041453-82FC0447",Boolean.TRUE);
		refundedKeys.put("B1041472-62F869BE",Boolean.TRUE);
		refundedKeys.put("B1041508-5FB2DF92",Boolean.TRUE);
		refundedKeys.put("B1041539-709B59CA",Boolean.TRUE);
		refundedKeys.put("B1041591-0F2E7918",Boolean.TRUE);
		refundedKeys.put("B1041633-FE0150D4",Boolean.TRUE);
		refundedKeys.put("B1041650-3DBC4368",Boolean.TRUE);
		refundedKeys.put("B1041655-EF734707",Boolean.TRUE);
		refundedKeys.put("B1041682-28D7BC61",Boolean.TRUE);
		refundedKeys.put("B1041698-1EEE7EA6",Boolean.TRUE);
		refundedKeys.put("B1041709-ACCCE0B2",Boolean.TRUE);
		refundedKeys.put("B1041787-BFFE7C32",Boolean.TRUE);
		refundedKeys.put("B1041788-BF7835C3",Boolean.TRUE);
		refundedKeys.put("B1041796-BAD84312",Boolean.TRUE);
		refundedKeys.put("B1041810-0F037EE0",Boolean.TRUE);
		refundedKeys.put("B1041828-C87D4F81",Boolean.TRUE);
		refundedKeys.put("B1041841-910997A7",Boolean.TRUE);
		refundedKeys.put("B1041918-CBAC29F9",Boolean.TRUE);
		refundedKeys.put("B1041922-C65E4031",Boolean.TRUE);
		refundedKeys.put("B1042010-8E42CE6A",Boolean.TRUE);
		refundedKeys.put("B1042905-277D034A",Boolean.TRUE);
		refundedKeys.put("B1042937-40DC79E1",Boolean.TRUE);
		refundedKeys.put("B1042958-73B67302",Boolean.TRUE);
		refundedKeys.put("B1042971-644CB4EF",Boolean.TRUE);
		refundedKeys.put("B1043005-67DED9F6",Boolean.TRUE);
		refundedKeys.put("B1043034-FF11E817",Boolean.TRUE);
		refundedKeys.put("B1043146-C7C32DE2",Boolean.TRUE);
		refundedKeys.put("B1043179-0D03CD7D",Boolean.TRUE);
		refundedKeys.put("B1043184-AEB1D9AA",Boolean.TRUE);
		refundedKeys.put("B1043186-C53308A0",Boolean.TRUE);
		refundedKeys.put("B1043190-95CC71AA",Boolean.TRUE);
		refundedKeys.put("B1043191-68377142",Boolean.TRUE);
		refundedKeys.put("B1043193-CE697915",Boolean.TRUE);
		refundedKeys.put("B1043217-50F158FC",Boolean.TRUE);
		refundedKeys.put("B1043231-79621BC7",Boolean.TRUE);
		refundedKeys.put("B1043250-E2580D62",Boolean.TRUE);
		refundedKeys.put("B1043334-FA8DEE33",Boolean.TRUE);
		refundedKeys.put("B1043346-9ACE0B34",Boolean.TRUE);
		refundedKeys.put("B1043492-E91E5021",Boolean.TRUE);
		refundedKeys.put("B1043508-8C48A3E5",Boolean.TRUE);
		refundedKeys.put("B1043514-F21F3F8E",Boolean.TRUE);
		refundedKeys.put("B1043554-3BF556A9",Boolean.TRUE);
		refundedKeys.put("B1043561-7B979776",Boolean.TRUE);
		refundedKeys.put("B1043569-BB11A334",Boolean.TRUE);
		refundedKeys.put("B1043570-38178285",Boolean.TRUE);
		refundedKeys.put("B1043599-8A3E82C8",Boolean.TRUE);
		refundedKeys.put("B1043672-BF6278CF",Boolean.TRUE);
		refundedKeys.put("B1043692-21F7E045",Boolean.TRUE);
		refundedKeys.put("B1043701-B1AB7980",Boolean.TRUE);
		refundedKeys.put("B1043710-C85D30AB",Boolean.TRUE);
		refundedKeys.put("B1043717-25DB72A5",Boolean.TRUE);
		refundedKeys.put("B1043722-443F0AC0",Boolean.TRUE);
		refundedKeys.put("B1043787-6645AC4B",Boolean.TRUE);
		refundedKeys.put("B1043788-E0832663",Boolean.TRUE);
		refundedKeys.put("B1043915-B8A78157",Boolean.TRUE);
		refundedKeys.put("B1043980-CF139A94",Boolean.TRUE);
		refundedKeys.put("B1044043-68E36203",Boolean.TRUE);
		refundedKeys.put("B1044046-EC0AF53C",Boolean.TRUE);
		refundedKeys.put("B1044126-BF7CC5AF",Boolean.TRUE);
		refundedKeys.put("B1044185-9BE5B652",Boolean.TRUE);
		refundedKeys.put("B1044196-EBD33A32",Boolean.TRUE);
		refundedKeys.put("B1044236-A6EFC3B4",Boolean.TRUE);
		refundedKeys.put("B1044250-95930368",Boolean.TRUE);
		refundedKeys.put("B1044273-985DC938",Boolean.TRUE);
		refundedKeys.put("B1044428-217235CE",Boolean.TRUE);
		refundedKeys.put("B1044488-1838E45D",Boolean.TRUE);
		refundedKeys.put("B1044501-534C26F4",Boolean.TRUE);
		refundedKeys.put("B1044529-5FB760FF",Boolean.TRUE);
		refundedKeys.put("B1044568-BEC5B31D",Boolean.TRUE);
		refundedKeys.put("B1044570-59F5B5CE",Boolean.TRUE);
		refundedKeys.put("B1044636-6E1BD697",Boolean.TRUE);
		refundedKeys.put("B1044661-2256D017",Boolean.TRUE);
		refundedKeys.put("B1044670-C9DF9379",Boolean.TRUE);
		refundedKeys.put("B1044697-6411135E",Boolean.TRUE);
		refundedKeys.put("B1044732-0348D7B5",Boolean.TRUE);
		refundedKeys.put("B1044755-C5FBA1B3",Boolean.TRUE);
		refundedKeys.put("B1044784-F6E03A68",Boolean.TRUE);
		refundedKeys.put("B1044992-0B5E450B",Boolean.TRUE);
		refundedKeys.put("B1044994-CDF909FC",Boolean.TRUE);
		refundedKeys.put("B1044997-0621488D",Boolean.TRUE);
		refundedKeys.put("B1045014-99F4C8C0",Boolean.TRUE);
		refundedKeys.put("B1045047-2335BEB2",Boolean.TRUE);
		refundedKeys.put("B1045061-40DD8462",Boolean.TRUE);
		refundedKeys.put("B1045083-4817E183",Boolean.TRUE);
		refundedKeys.put("B1045132-5F9734EE",Boolean.TRUE);
		refundedKeys.put("B1045218-87C4978A",Boolean.TRUE);
		refundedKeys.put("B1045310-294121FA",Boolean.TRUE);
		refundedKeys.put("B1045327-A0D58516",Boolean.TRUE);
		refundedKeys.put("B1045349-99AE44C2",Boolean.TRUE);
		refundedKeys.put("B1045354-FCCC9AD1",Boolean.TRUE);
		refundedKeys.put("B1045371-2B04B19D",Boolean.TRUE);
		refundedKeys.put("B1046141-7CAA6F56",Boolean.TRUE);
		refundedKeys.put("B1046172-1F6A0E13",Boolean.TRUE);
		refundedKeys.put("B1046177-329D2210",Boolean.TRUE);
		refundedKeys.put("B1046179-1C42E018",Boolean.TRUE);
		refundedKeys.put("B1046227-D7B46A10",Boolean.TRUE);
		refundedKeys.put("B1046245-26177044",Boolean.TRUE);
		refundedKeys.put("B1046280-5057CE76",Boolean.TRUE);
		refundedKeys.put("B1046455-D0A13B8E",Boolean.TRUE);
		refundedKeys.put("B1046462-78968E35",Boolean.TRUE);
		refundedKeys.put("B1046467-2DD0A8DD",Boolean.TRUE);
		refundedKeys.put("B1046474-E7DC203A",Boolean.TRUE);
		refundedKeys.put("B1046498-8807B972",Boolean.TRUE);
		refundedKeys.put("B1046571-B0747F73",Boolean.TRUE);
		refundedKeys.put("B1046606-BEC2C690",Boolean.TRUE);
		refundedKeys.put("B1046608-9A4ED906",Boolean.TRUE);
		refundedKeys.put("B1046612-60166AED",Boolean.TRUE);
		refundedKeys.put("B1046649-0038DC41",Boolean.TRUE);
		refundedKeys.put("B1046661-12563493",Boolean.TRUE);
		refundedKeys.put("B1046694-60258F90",Boolean.TRUE);
		refundedKeys.put("B1046704-4BA6D6CA",Boolean.TRUE);
		refundedKeys.put("B1046731-E6259C85",Boolean.TRUE);
		refundedKeys.put("B1046732-F9E43CA1",Boolean.TRUE);
		refundedKeys.put("B1046738-B1F786D0",Boolean.TRUE);
		refundedKeys.put("B1046741-F0ADF3A5",Boolean.TRUE);
		refundedKeys.put("B1046748-782B082C",Boolean.TRUE);
		refundedKeys.put("B1046784-1F287E9F",Boolean.TRUE);
		refundedKeys.put("B1046822-EB44EA08",Boolean.TRUE);
		refundedKeys.put("B1046823-45A5DA21",Boolean.TRUE);
		refundedKeys.put("B1046844-F3123AB7",Boolean.TRUE);
		refundedKeys.put("B1046923-12365925",Boolean.TRUE);
		refundedKeys.put("B1046982-CE41636A",Boolean.TRUE);
		refundedKeys.put("B1047001-AEF7B51F",Boolean.TRUE);
		refundedKeys.put("B1047073-C833DD65",Boolean.TRUE);
		refundedKeys.put("B1047076-0D15789B",Boolean.TRUE);
		refundedKeys.put("B1047110-E4E52870",Boolean.TRUE);
		refundedKeys.put("B1047179-D04F7633",Boolean.TRUE);
		refundedKeys.put("B1047218-7C482304",Boolean.TRUE);
		refundedKeys.put("B1047255-B14309EB",Boolean.TRUE);
		refundedKeys.put("B1047263-7C8558A7",Boolean.TRUE);
		refundedKeys.put("B1047379-E96003A7",Boolean.TRUE);
		refundedKeys.put("B1047383-547929F1",Boolean.TRUE);
		refundedKeys.put("B1047451-07F93FF7",Boolean.TRUE);
		refundedKeys.put("B1047491-BBE999A5",Boolean.TRUE);
		refundedKeys.put("B1047506-14E3629B",Boolean.TRUE);
		refundedKeys.put("B1047523-763306FB",Boolean.TRUE);
		refundedKeys.put("B1047564-F4BE8895",Boolean.TRUE);
		refundedKeys.put("B1047600-502C002D",Boolean.TRUE);
		refundedKeys.put("B1047640-6F4CB8B4",Boolean.TRUE);
		refundedKeys.put("B1047680-2305DC92",Boolean.TRUE);
		refundedKeys.put("B1047707-E69CD762",Boolean.TRUE);
		refundedKeys.put("B1047752-90542E2E",Boolean.TRUE);
		refundedKeys.put("B1047849-418DD19E",Boolean.TRUE);
		refundedKeys.put("B1047866-67E935C1",Boolean.TRUE);
		refundedKeys.put("B1047915-8DDADE4B",Boolean.TRUE);
		refundedKeys.put("B1047929-07AE4661",Boolean.TRUE);
		refundedKeys.put("B1048030-03F2617C",Boolean.TRUE);
		refundedKeys.put("B1048222-B8E2231B",Boolean.TRUE);
		refundedKeys.put("B1048267-B1D17A72",Boolean.TRUE);
		refundedKeys.put("B1048282-08DB329D",Boolean.TRUE);
		refundedKeys.put("B1048332-08A7A117",Boolean.TRUE);
		refundedKeys.put("B1048343-7EB144B0",Boolean.TRUE);
		refundedKeys.put("B1048359-B990C0E9",Boolean.TRUE);
		refundedKeys.put("B1048422-6A2F5890",Boolean.TRUE);
		refundedKeys.put("B1048486-D8398265",Boolean.TRUE);
		refundedKeys.put("B1048516-525BDC6B",Boolean.TRUE);
		refundedKeys.put("B1048549-BEAD28C3",Boolean.TRUE);
		refundedKeys.put("B1048559-8A88521A",Boolean.TRUE);
		refundedKeys.put("B1048710-49783669",Boolean.TRUE);
		refundedKeys.put("B1048715-C9A9FC3E",Boolean.TRUE);
		refundedKeys.put("B1048724-68366251",Boolean.TRUE);
		refundedKeys.put("B1048770-80B00189",Boolean.TRUE);
		refundedKeys.put("B1048772-BC77DD57",Boolean.TRUE);
		refundedKeys.put("B1048934-4B670A11",Boolean.TRUE);
		refundedKeys.put("B1048959-5FE52320",Boolean.TRUE);
		refundedKeys.put("B2000010-AE2B084D",Boolean.TRUE);
		refundedKeys.put("B2002650-06F35814",Boolean.TRUE);
		refundedKeys.put("B2002667-D05F5663",Boolean.TRUE);
		refundedKeys.put("B2002701-85B94862",Boolean.TRUE);
		refundedKeys.put("B2002747-FBE98BC4",Boolean.TRUE);
		refundedKeys.put("B2002838-0CB6BDDE",Boolean.TRUE);
		refundedKeys.put("B2002841-5368B026",Boolean.TRUE);
		refundedKeys.put("B2002863-4984324A",Boolean.TRUE);
		refundedKeys.put("B2003617-87D0AD87",Boolean.TRUE);
		refundedKeys.put("B2003922-CF529FF7",Boolean.TRUE);
		refundedKeys.put("B2003926-87ACC5F2",Boolean.TRUE);
		refundedKeys.put("B2003962-B604435B",Boolean.TRUE);
		refundedKeys.put("B2004041-C50AB57F",Boolean.TRUE);
		refundedKeys.put("B2004116-135F680B",Boolean.TRUE);
		refundedKeys.put("B2004213-7B3F4689",Boolean.TRUE);
		refundedKeys.put("B2004226-E90811AC",Boolean.TRUE);
		refundedKeys.put("B2004260-2D239EA0",Boolean.TRUE);
		refundedKeys.put("B2004314-2C6D2FA6",Boolean.TRUE);
		refundedKeys.put("B2004316-D9128EEC",Boolean.TRUE);
		refundedKeys.put("B2004323-9BC6A0F5",Boolean.TRUE);
		refundedKeys.put("B2004333-7A6BA15E",Boolean.TRUE);
		refundedKeys.put("B2004344-AD95E817",Boolean.TRUE);
		refundedKeys.put("B2004386-54174ED1",Boolean.TRUE);
		refundedKeys.put("B2004409-3102946C",Boolean.TRUE);
		refundedKeys.put("B2004447-A24AFB08",Boolean.TRUE);
		refundedKeys.put("B2004482-52DF49F0",Boolean.TRUE);
		refundedKeys.put("B2004516-3A36FF14",Boolean.TRUE);
		refundedKeys.put("B2004522-C117CDDD",Boolean.TRUE);
		refundedKeys.put("B2004617-97FD9ECE",Boolean.TRUE);
		refundedKeys.put("B2004652-34FDB315",Boolean.TRUE);
		refundedKeys.put("B2004716-093EE0CD",Boolean.TRUE);
		refundedKeys.put("B2004785-1A37C866",Boolean.TRUE);
		refundedKeys.put("B2004819-C00AC55E",Boolean.TRUE);
		refundedKeys.put("B2004845-F6225883",Boolean.TRUE);
		refundedKeys.put("B2004893-B8C0B32A",Boolean.TRUE);
		refundedKeys.put("B2004895-CDCC0854",Boolean.TRUE);
		refundedKeys.put("B2004921-BBB27817",Boolean.TRUE);
		refundedKeys.put("B2004944-F273436F",Boolean.TRUE);
		refundedKeys.put("B2004967-280C8D22",Boolean.TRUE);
		refundedKeys.put("B2004993-E006CAA0",Boolean.TRUE);
		refundedKeys.put("B2004997-4D6A660B",Boolean.TRUE);
		refundedKeys.put("B2005028-EF1EE9E1",Boolean.TRUE);
		refundedKeys.put("B2005059-D94DD39F",Boolean.TRUE);
		refundedKeys.put("B2005210-61BF2185",Boolean.TRUE);
		refundedKeys.put("B2005246-C761F6FF",Boolean.TRUE);
		refundedKeys.put("B2005279-012A4D06",Boolean.TRUE);
		refundedKeys.put("B2005345-661D5717",Boolean.TRUE);
		refundedKeys.put("B2005379-56378BC0",Boolean.TRUE);
		refundedKeys.put("B2005392-4DDB3429",Boolean.TRUE);
		refundedKeys.put("B2005404-30A6BBD2",Boolean.TRUE);
		refundedKeys.put("B2005472-552A7274",Boolean.TRUE);
		refundedKeys.put("B2005517-1B0F7AA7",Boolean.TRUE);
		refundedKeys.put("B2005521-918EFBA1",Boolean.TRUE);
		refundedKeys.put("B2005564-0C013E5B",Boolean.TRUE);
		refundedKeys.put("B2005606-441B9CAB",Boolean.TRUE);
		refundedKeys.put("B2005626-64FEE94D",Boolean.TRUE);
		refundedKeys.put("B2005644-B9243027",Boolean.TRUE);
		refundedKeys.put("B2005647-A180BB87",Boolean.TRUE);
		refundedKeys.put("B2005717-8929CDDC",Boolean.TRUE);
		refundedKeys.put("B2005763-E91B57A6",Boolean.TRUE);
		refundedKeys.put("B2005803-D99C4ECD",Boolean.TRUE);
		refundedKeys.put("B2005826-87D35E1D",Boolean.TRUE);
		refundedKeys.put("B2005844-9A4C6112",Boolean.TRUE);
		refundedKeys.put("B2005852-0DBF6116",Boolean.TRUE);
		refundedKeys.put("B2005859-6C384CA5",Boolean.TRUE);
		refundedKeys.put("B201770-E3D441EB",Boolean.TRUE);
		refundedKeys.put("B202166-679B96E3",Boolean.TRUE);
		refundedKeys.put("B202261-62B8BBBF",Boolean.TRUE);
		refundedKeys.put("B202336-A5D6A527",Boolean.TRUE);
		refundedKeys.put("B202490-763A7ED7",Boolean.TRUE);
		refundedKeys.put("B202587-2388735D",Boolean.TRUE);
		refundedKeys.put("B202768-0E3A1681",Boolean.TRUE);
		refundedKeys.put("B202883-5E060FEB",Boolean.TRUE);
		refundedKeys.put("B203074-6E453631",Boolean.TRUE);
		refundedKeys.put("B203099-8DC1F122",Boolean.TRUE);
		refundedKeys.put("B203205-E1C23DC9",Boolean.TRUE);
		refundedKeys.put("B203297-0655BC17",Boolean.TRUE);
		refundedKeys.put("B203400-FDFA9116",Boolean.TRUE);
		refundedKeys.put("B203556-43971367",Boolean.TRUE);
		refundedKeys.put("B203640-8E3AC7A9",Boolean.TRUE);
		refundedKeys.put("B300259-34E0CFC0",Boolean.TRUE);
		refundedKeys.put("B300394-E604739C",Boolean.TRUE);
		refundedKeys.put("B300523-A4A945A9",Boolean.TRUE);
		refundedKeys.put("B300543-C65E7532",Boolean.TRUE);
		refundedKeys.put("B300551-2FCAA458",Boolean.TRUE);
		refundedKeys.put("B300703-A08275C0",Boolean.TRUE);
		refundedKeys.put("B300753-07CD672F",Boolean.TRUE);
		refundedKeys.put("B300846-4DA57652",Boolean.TRUE);
		refundedKeys.put("B300931-C3653A74",Boolean.TRUE);
		refundedKeys.put("B300981-B2667735",Boolean.TRUE);
		refundedKeys.put("B301232-EE58E958",Boolean.TRUE);
		refundedKeys.put("B301333-CACF6AC6",Boolean.TRUE);
		refundedKeys.put("B301396-063E3B11",Boolean.TRUE);
		refundedKeys.put("B301493-D2EAB0D4",Boolean.TRUE);
		refundedKeys.put("B301494-CD9581AC",Boolean.TRUE);
		refundedKeys.put("B301517-94F7DC01",Boolean.TRUE);
		refundedKeys.put("B301583-4C713DBF",Boolean.TRUE);
		refundedKeys.put("B301661-2052CEE2",Boolean.TRUE);
		refundedKeys.put("B301731-416E74CD",Boolean.TRUE);
		refundedKeys.put("B302053-BD82DDF2",Boolean.TRUE);
		refundedKeys.put("B302230-F7286E97",Boolean.TRUE);
		refundedKeys.put("B302342-B9613561",Boolean.TRUE);
		refundedKeys.put("B302562-098336AA",Boolean.TRUE);
		refundedKeys.put("B302703-9667F873",Boolean.TRUE);
		refundedKeys.put("B302752-CB16C531",Boolean.TRUE);
		refundedKeys.put("B302994-5D644AF2",Boolean.TRUE);
		refundedKeys.put("B303132-6A257689",Boolean.TRUE);
		refundedKeys.put("B303252-F259F040",Boolean.TRUE);
		refundedKeys.put("B303301-23D06BBE",Boolean.TRUE);
		refundedKeys.put("B303313-E01F6560",Boolean.TRUE);
		refundedKeys.put("B303396-BAB40093",Boolean.TRUE);
		refundedKeys.put("B303435-8EC88790",Boolean.TRUE);
		refundedKeys.put("B303472-347450CF",Boolean.TRUE);
		refundedKeys.put("B303709-2609A55C",Boolean.TRUE);
		refundedKeys.put("B303900-FFD92D58",Boolean.TRUE);
		refundedKeys.put("B304066-092AE3CE",Boolean.TRUE);
		refundedKeys.put("B304087-343DC69B",Boolean.TRUE);
		refundedKeys.put("B304152-8E2FA9DA",Boolean.TRUE);
		refundedKeys.put("B304154-CCF2F219",Boolean.TRUE);
		refundedKeys.put("B304516-38181323",Boolean.TRUE);
		refundedKeys.put("B304712-582F4720",Boolean.TRUE);
		refundedKeys.put("B304802-B988CC56",Boolean.TRUE);
		refundedKeys.put("B304804-5134B2FC",Boolean.TRUE);
		refundedKeys.put("B304815-8F2EA3F9",Boolean.TRUE);
		refundedKeys.put("B304852-1B9E6E06",Boolean.TRUE);
		refundedKeys.put("B304939-04A1DBF7",Boolean.TRUE);
		refundedKeys.put("B304980-B938EBCD",Boolean.TRUE);
		refundedKeys.put("B305119-D3A37A0C",Boolean.TRUE);
		refundedKeys.put("B305307-C1B21F44",Boolean.TRUE);
		refundedKeys.put("B305515-7F74D74B",Boolean.TRUE);
		refundedKeys.put("B305520-AC4ED1EF",Boolean.TRUE);
		refundedKeys.put("B305546-6C5F62CA",Boolean.TRUE);
		refundedKeys.put("B305588-397CC8B0",Boolean.TRUE);
		refundedKeys.put("B305591-250EFD5F",Boolean.TRUE);
		refundedKeys.put("B305615-CCF3B349",Boolean.TRUE);
		refundedKeys.put("B305669-C8D4583C",Boolean.TRUE);
		refundedKeys.put("B305715-36064D47",Boolean.TRUE);
		refundedKeys.put("B305719-E7969403",Boolean.TRUE);
		refundedKeys.put("B305878-98152174",Boolean.TRUE);
		refundedKeys.put("B305889-604BD589",Boolean.TRUE);
		refundedKeys.put("B306132-5A1957EF",Boolean.TRUE);
		refundedKeys.put("B306135-9EA6FD1A",Boolean.TRUE);
		refundedKeys.put("B306171-6936B54D",Boolean.TRUE);
		refundedKeys.put("B306197-F8DDE022",Boolean.TRUE);
		refundedKeys.put("B306516-8C4934E6",Boolean.TRUE);
		refundedKeys.put("B306572-E535A797",Boolean.TRUE);
		refundedKeys.put("B306599-CFF3969F",Boolean.TRUE);
		refundedKeys.put("B306795-9F0310D8",Boolean.TRUE);
		refundedKeys.put("B306810-B3C93C50",Boolean.TRUE);
		refundedKeys.put("B306895-143119BD",Boolean.TRUE);
		refundedKeys.put("B306975-95F6061D",Boolean.TRUE);
		refundedKeys.put("B307004-A2F74824",Boolean.TRUE);
		refundedKeys.put("B307007-4F7A4AB8",Boolean.TRUE);
		refundedKeys.put("B307024-C7933B41",Boolean.TRUE);
		refundedKeys.put("B307034-7EF385A6",Boolean.TRUE);
		refundedKeys.put("B307060-080A5369",Boolean.TRUE);
		refundedKeys.put("B307097-707E9F25",Boolean.TRUE);
		refundedKeys.put("B307098-38D4D167",Boolean.TRUE);
		refundedKeys.put("B307382-647DFCE5",Boolean.TRUE);
		refundedKeys.put("B307660-0EF95324",Boolean.TRUE);
		refundedKeys.put("B308062-15BEDF5B",Boolean.TRUE);
		refundedKeys.put("B308102-22AB0376",Boolean.TRUE);
		refundedKeys.put("B308148-2D79DD66",Boolean.TRUE);
		refundedKeys.put("B308168-53051B18",Boolean.TRUE);
		refundedKeys.put("B308207-76E75929",Boolean.TRUE);
		refundedKeys.put("B308212-704097A2",Boolean.TRUE);
		refundedKeys.put("B308275-C9EE3357",Boolean.TRUE);
		refundedKeys.put("B308388-E7018A92",Boolean.TRUE);
		refundedKeys.put("B308457-24BEFE38",Boolean.TRUE);
		refundedKeys.put("B308566-60ADD98D",Boolean.TRUE);
		refundedKeys.put("B308567-1D7AB315",Boolean.TRUE);
		refundedKeys.put("B308876-3723D08F",Boolean.TRUE);
		refundedKeys.put("B309222-3B475EAF",Boolean.TRUE);
		refundedKeys.put("B309318-234B26B0",Boolean.TRUE);
		refundedKeys.put("B309320-20533A49",Boolean.TRUE);
		refundedKeys.put("B309332-6596D78F",Boolean.TRUE);
		refundedKeys.put("B309370-37B54EEA",Boolean.TRUE);
		refundedKeys.put("B309492-D39FB63C",Boolean.TRUE);
		refundedKeys.put("B309594-3AF818F9",Boolean.TRUE);
		refundedKeys.put("B309600-F9AD81D2",Boolean.TRUE);
		refundedKeys.put("B309611-04E19426",Boolean.TRUE);
		refundedKeys.put("B309683-4F8FB4C5",Boolean.TRUE);
		refundedKeys.put("B309725-DFBF2C14",Boolean.TRUE);
		refundedKeys.put("B310044-7F35897E",Boolean.TRUE);
		refundedKeys.put("B310045-C7AF6066",Boolean.TRUE);
		refundedKeys.put("B310046-EBBC8E64",Boolean.TRUE);
		refundedKeys.put("B310087-51E4E794",Boolean.TRUE);
		refundedKeys.put("B310110-1144BF70",Boolean.TRUE);
		refundedKeys.put("B310244-EB8B372A",Boolean.TRUE);
		refundedKeys.put("B310323-E0175D15",Boolean.TRUE);
		refundedKeys.put("B310324-23F8AA98",Boolean.TRUE);
		refundedKeys.put("B310524-33D129BF",Boolean.TRUE);
		refundedKeys.put("B310568-DEFE205D",Boolean.TRUE);
		refundedKeys.put("B310704-4A508735",Boolean.TRUE);
		refundedKeys.put("B310907-F8DD28E4",Boolean.TRUE);
		refundedKeys.put("B310983-73FE3DAE",Boolean.TRUE);
		refundedKeys.put("B311002-55DCEEFD",Boolean.TRUE);
		refundedKeys.put("B311017-3583F943",Boolean.TRUE);
		refundedKeys.put("B311023-3FCCE5C1",Boolean.TRUE);
		refundedKeys.put("B311154-BE075163",Boolean.TRUE);
		refundedKeys.put("B311185-5D0E717B",Boolean.TRUE);
		refundedKeys.put("B311274-FDDDFE81",Boolean.TRUE);
		refundedKeys.put("B311282-A87278F6",Boolean.TRUE);
		refundedKeys.put("B311312-912C1433",Boolean.TRUE);
		refundedKeys.put("B311555-021A4A28",Boolean.TRUE);
		refundedKeys.put("B311587-20D5D6F9",Boolean.TRUE);
		refundedKeys.put("B311749-E83C8922",Boolean.TRUE);
		refundedKeys.put("B311897-5ECC148A",Boolean.TRUE);
		refundedKeys.put("B311995-8C508C8A",Boolean.TRUE);
		refundedKeys.put("B312125-BA8C4247",Boolean.TRUE);
		refundedKeys.put("B312195-EBA03A91",Boolean.TRUE);
		refundedKeys.put("B312439-14B22CE4",Boolean.TRUE);
		refundedKeys.put("B312489-07D2A66F",Boolean.TRUE);
		refundedKeys.put("B312684-A89092F2",Boolean.TRUE);
		refundedKeys.put("B312764-62A0481B",Boolean.TRUE);
		refundedKeys.put("B312810-13164302",Boolean.TRUE);
		refundedKeys.put("B313402-65BAC0E3",Boolean.TRUE);
		refundedKeys.put("B313451-6F2ED4BB",Boolean.TRUE);
		refundedKeys.put("B313544-6624EE34",Boolean.TRUE);
		refundedKeys.put("B313560-B82FA9F5",Boolean.TRUE);
		refundedKeys.put("B313670-218B36E4",Boolean.TRUE);
		refundedKeys.put("B313726-70BA4C98",Boolean.TRUE);
		refundedKeys.put("B313730-D5BC1657",Boolean.TRUE);
		refundedKeys.put("B313787-3F95AAEC",Boolean.TRUE);
		refundedKeys.put("B313840-74B7D835",Boolean.TRUE);
		refundedKeys.put("B313889-996B02B3",Boolean.TRUE);
		refundedKeys.put("B314104-CB0C9ED1",Boolean.TRUE);
		refundedKeys.put("B314363-D626EC9C",Boolean.TRUE);
		refundedKeys.put("B314364-5DCA599A",Boolean.TRUE);
		refundedKeys.put("B314571-A1195F5F",Boolean.TRUE);
		refundedKeys.put("B314658-6072B18A",Boolean.TRUE);
		refundedKeys.put("B314665-52F7DECD",Boolean.TRUE);
		refundedKeys.put("B314705-47C0BBDE",Boolean.TRUE);
		refundedKeys.put("B314735-2F90845B",Boolean.TRUE);
		refundedKeys.put("B314927-E4AB88E3",Boolean.TRUE);
		refundedKeys.put("B314930-EBBDEE44",Boolean.TRUE);
		refundedKeys.put("B314939-AAE7327F",Boolean.TRUE);
		refundedKeys.put("B315293-CD4891E2",Boolean.TRUE);
		refundedKeys.put("B315673-2650FBCE",Boolean.TRUE);
		refundedKeys.put("B315734-466539C2",Boolean.TRUE);
		refundedKeys.put("B315748-5294F06A",Boolean.TRUE);
		refundedKeys.put("B315889-4CC7F686",Boolean.TRUE);
		refundedKeys.put("B316016-7B46EDD8",Boolean.TRUE);
		refundedKeys.put("B316065-3AAD37E3",Boolean.TRUE);
		refundedKeys.put("B316083-254FEFBC",Boolean.TRUE);
		refundedKeys.put("B316106-1946DAEA",Boolean.TRUE);
		refundedKeys.put("B316166-B9CBE54A",Boolean.TRUE);
		refundedKeys.put("B316217-1241DBED",Boolean.TRUE);
		refundedKeys.put("B316274-B50AB476",Boolean.TRUE);
		refundedKeys.put("B316297-F16A6627",Boolean.TRUE);
		refundedKeys.put("B316320-1C7D8094",Boolean.TRUE);
		refundedKeys.put("B316593-F7C5DBB5",Boolean.TRUE);
		refundedKeys.put("B316624-C96B02EE",Boolean.TRUE);
		refundedKeys.put("B316671-CF1B56C0",Boolean.TRUE);
		refundedKeys.put("B316738-342108A1",Boolean.TRUE);
		refundedKeys.put("B316920-ABF9858D",Boolean.TRUE);
		refundedKeys.put("B317035-66F5C4BE",Boolean.TRUE);
		refundedKeys.put("B317228-0BAD51B9",Boolean.TRUE);
		refundedKeys.put("B317348-1488854E",Boolean.TRUE);
		refundedKeys.put("B317452-5F172AE3",Boolean.TRUE);
		refundedKeys.put("B317548-E10BEA23",Boolean.TRUE);
		refundedKeys.put("B317652-57BE7787",Boolean.TRUE);
		refundedKeys.put("B317808-F722C808",Boolean.TRUE);
		refundedKeys.put("B317809-26E64118",Boolean.TRUE);
		refundedKeys.put("B318111-BAAABF81",Boolean.TRUE);
		refundedKeys.put("B318231-64B73BAA",Boolean.TRUE);
		refundedKeys.put("B318298-E78F49F2",Boolean.TRUE);
		refundedKeys.put("B318431-8ED9DB4A",Boolean.TRUE);
		refundedKeys.put("B318482-7C613703",Boolean.TRUE);
		refundedKeys.put("B318488-A98AE7EA",Boolean.TRUE);
		refundedKeys.put("B318489-7738A8C9",Boolean.TRUE);
		refundedKeys.put("B318512-877BAF42",Boolean.TRUE);
		refundedKeys.put("B318750-0AFA9784",Boolean.TRUE);
		refundedKeys.put("B318847-5D4D22F5",Boolean.TRUE);
		refundedKeys.put("B318856-7D337D84",Boolean.TRUE);
		refundedKeys.put("B318857-C47E34F6",Boolean.TRUE);
		refundedKeys.put("B318864-62585713",Boolean.TRUE);
		refundedKeys.put("B318975-44107435",Boolean.TRUE);
		refundedKeys.put("B319046-B40BF7B9",Boolean.TRUE);
		refundedKeys.put("B319200-44E36188",Boolean.TRUE);
		refundedKeys.put("B319211-791721C5",Boolean.TRUE);
		refundedKeys.put("B319235-70271A1A",Boolean.TRUE);
		refundedKeys.put("B319308-9C901D4C",Boolean.TRUE);
		refundedKeys.put("B319557-8E9B27D7",Boolean.TRUE);
		refundedKeys.put("B319574-777B338D",Boolean.TRUE);
		refundedKeys.put("B319648-A4212EFE",Boolean.TRUE);
		refundedKeys.put("B319870-CDDA0E5C",Boolean.TRUE);
		refundedKeys.put("B319873-FF17D976",Boolean.TRUE);
		refundedKeys.put("B319932-589195E3",Boolean.TRUE);
		refundedKeys.put("B319950-425D53D8",Boolean.TRUE);
		refundedKeys.put("B319955-FE1E3B6F",Boolean.TRUE);
		refundedKeys.put("B319966-43777513",Boolean.TRUE);
		refundedKeys.put("B320002-F907BAAE",Boolean.TRUE);
		refundedKeys.put("B320046-D9A62D3C",Boolean.TRUE);
		refundedKeys.put("B320051-78256C5F",Boolean.TRUE);
		refundedKeys.put("B320174-522ADB1A",Boolean.TRUE);
		refundedKeys.put("B320185-2F318B4D",Boolean.TRUE);
		refundedKeys.put("B320289-D167D0C4",Boolean.TRUE);
		refundedKeys.put("B320296-546C682F",Boolean.TRUE);
		refundedKeys.put("B320328-AC9BC5C1",Boolean.TRUE);
		refundedKeys.put("B320385-7E9A0103",Boolean.TRUE);
		refundedKeys.put("B320466-869B4628",Boolean.TRUE);
		refundedKeys.put("B320487-F4E5D9A3",Boolean.TRUE);
		refundedKeys.put("B320537-27A92890",Boolean.TRUE);
		refundedKeys.put("B320576-01166CDC",Boolean.TRUE);
		refundedKeys.put("B320724-B007FAE5",Boolean.TRUE);
		refundedKeys.put("B320780-8F5AF777",Boolean.TRUE);
		refundedKeys.put("B320890-EDF61489",Boolean.TRUE);
		refundedKeys.put("B320907-4EF23CD3",Boolean.TRUE);
		refundedKeys.put("B320911-F55EB633",Boolean.TRUE);
		refundedKeys.put("B320926-27496D8B",Boolean.TRUE);
		refundedKeys.put("B320936-344D47CB",Boolean.TRUE);
		refundedKeys.put("B320937-422B9B90",Boolean.TRUE);
		refundedKeys.put("B320939-B31F6637",Boolean.TRUE);
		refundedKeys.put("B321005-DB267D26",Boolean.TRUE);
		refundedKeys.put("B321109-0024CB3E",Boolean.TRUE);
		refundedKeys.put("B321173-96FA8C78",Boolean.TRUE);
		refundedKeys.put("B321273-262615A9",Boolean.TRUE);
		refundedKeys.put("B321343-B2D51E83",Boolean.TRUE);
		refundedKeys.put("B321363-16888DA8",Boolean.TRUE);
		refundedKeys.put("B321500-B4984525",Boolean.TRUE);
		refundedKeys.put("B321516-C72F9487",Boolean.TRUE);
		refundedKeys.put("B321614-D3E4F00C",Boolean.TRUE);
		refundedKeys.put("B321739-877FEA8E",Boolean.TRUE);
		refundedKeys.put("B321890-534F9BB8",Boolean.TRUE);
		refundedKeys.put("B321979-8F2EA171",Boolean.TRUE);
		refundedKeys.put("B322057-43C47264",Boolean.TRUE);
		refundedKeys.put("B322142-B57BE773",Boolean.TRUE);
		refundedKeys.put("B322208-AF917CE2",Boolean.TRUE);
		refundedKeys.put("B322302-CE9CFFC1",Boolean.TRUE);
		refundedKeys.put("B322560-539ADCEA",Boolean.TRUE);
		refundedKeys.put("B322648-46445FBD",Boolean.TRUE);
		refundedKeys.put("B322663-7B222644",Boolean.TRUE);
		refundedKeys.put("B322668-FEBCDA6E",Boolean.TRUE);
		refundedKeys.put("B322709-86980136",Boolean.TRUE);
		refundedKeys.put("B322780-EFE37811",Boolean.TRUE);
		refundedKeys.put("B322784-48F5206E",Boolean.TRUE);
		refundedKeys.put("B322785-7F26C89C",Boolean.TRUE);
		refundedKeys.put("B322880-C945CE09",Boolean.TRUE);
		refundedKeys.put("B323079-36724F86",Boolean.TRUE);
		refundedKeys.put("B323154-D56FE2DB",Boolean.TRUE);
		refundedKeys.put("B323201-38182461",Boolean.TRUE);
		refundedKeys.put("B323304-72633ED5",Boolean.TRUE);
		refundedKeys.put("B323311-7A0BAB66",Boolean.TRUE);
		refundedKeys.put("B323348-F55D0F4C",Boolean.TRUE);
		refundedKeys.put("B323350-838C896B",Boolean.TRUE);
		refundedKeys.put("B323422-64163071",Boolean.TRUE);
		refundedKeys.put("B323441-739A653B",Boolean.TRUE);
		refundedKeys.put("B323469-92082401",Boolean.TRUE);
		refundedKeys.put("B323527-D0D4FC99",Boolean.TRUE);
		refundedKeys.put("B323730-9C46109C",Boolean.TRUE);
		refundedKeys.put("B323765-838D4DF5",Boolean.TRUE);
		refundedKeys.put("B323830-2444D154",Boolean.TRUE);
		refundedKeys.put("B323855-6ECC3E00",Boolean.TRUE);
		refundedKeys.put("B323863-42307F91",Boolean.TRUE);
		refundedKeys.put("B323869-8DBA77AC",Boolean.TRUE);
		refundedKeys.put("B323897-B96388DD",Boolean.TRUE);
		refundedKeys.put("B324011-B1BA8621",Boolean.TRUE);
		refundedKeys.put("B324113-8C7DD08B",Boolean.TRUE);
		refundedKeys.put("B324148-C5DD42BE",Boolean.TRUE);
		refundedKeys.put("B324164-ABDF966D",Boolean.TRUE);
		refundedKeys.put("B324292-D7FDBC9C",Boolean.TRUE);
		refundedKeys.put("B324339-43F9678A",Boolean.TRUE);
		refundedKeys.put("B324373-E98F2F99",Boolean.TRUE);
		refundedKeys.put("B324400-F97F213C",Boolean.TRUE);
		refundedKeys.put("B324427-0CD85CC3",Boolean.TRUE);
		refundedKeys.put("B324450-7F00221D",Boolean.TRUE);
		refundedKeys.put("B324467-5B434626",Boolean.TRUE);
		refundedKeys.put("B324491-AA5742D1",Boolean.TRUE);
		refundedKeys.put("B324540-4CD1771D",Boolean.TRUE);
		refundedKeys.put("B324668-6DFD7188",Boolean.TRUE);
		refundedKeys.put("B324674-2069A03B",Boolean.TRUE);
		refundedKeys.put("B324695-D71019F4",Boolean.TRUE);
		refundedKeys.put("B324702-7F5298A4",Boolean.TRUE);
		refundedKeys.put("B324749-FA787A57",Boolean.TRUE);
		refundedKeys.put("B324757-B556ED80",Boolean.TRUE);
		refundedKeys.put("B324772-5A23C5F6",Boolean.TRUE);
		refundedKeys.put("B324804-B289F098",Boolean.TRUE);
		refundedKeys.put("B324892-C6C5DA8E",Boolean.TRUE);
		refundedKeys.put("B324927-3618B4AE",Boolean.TRUE);
		refundedKeys.put("B324977-4A21A4DC",Boolean.TRUE);
		refundedKeys.put("B325086-57E7F95A",Boolean.TRUE);
		refundedKeys.put("B325106-839B2DE3",Boolean.TRUE);
		refundedKeys.put("B325140-3EAF2AB4",Boolean.TRUE);
		refundedKeys.put("B325176-C94DA0F1",Boolean.TRUE);
		refundedKeys.put("B325195-0B29ABD8",Boolean.TRUE);
		refundedKeys.put("B325326-5CA9A42A",Boolean.TRUE);
		refundedKeys.put("B325354-9495354E",Boolean.TRUE);
		refundedKeys.put("B325366-B566C813",Boolean.TRUE);
		refundedKeys.put("B325369-D5B81CE2",Boolean.TRUE);
		refundedKeys.put("B325492-EFEECCDE",Boolean.TRUE);
		refundedKeys.put("B325549-74F304EC",Boolean.TRUE);
		refundedKeys.put("B325577-E6E59B7D",Boolean.TRUE);
		refundedKeys.put("B325587-1A9FC88F",Boolean.TRUE);
		refundedKeys.put("B325720-601AF63D",Boolean.TRUE);
		refundedKeys.put("B325746-416CF70F",Boolean.TRUE);
		refundedKeys.put("B325750-751F39D3",Boolean.TRUE);
		refundedKeys.put("B325751-9120528B",Boolean.TRUE);
		refundedKeys.put("B325764-D406A562",Boolean.TRUE);
		refundedKeys.put("B325883-CAB167B0",Boolean.TRUE);
		refundedKeys.put("B325893-D2708106",Boolean.TRUE);
		refundedKeys.put("B325952-0265419C",Boolean.TRUE);
		refundedKeys.put("B325970-A2CA75AB",Boolean.TRUE);
		refundedKeys.put("B325985-F3DB8188",Boolean.TRUE);
		refundedKeys.put("B325995-4F35BE76",Boolean.TRUE);
		refundedKeys.put("B326003-DB49F8A1",Boolean.TRUE);
		refundedKeys.put("B326096-2B2B3DF0",Boolean.TRUE);
		refundedKeys.put("B326167-0BB58743",Boolean.TRUE);
		refundedKeys.put("B326233-5898A0F7",Boolean.TRUE);
		refundedKeys.put("B326361-E4B7B7C9",Boolean.TRUE);
		refundedKeys.put("B326408-9A40592C",Boolean.TRUE);
		refundedKeys.put("B326411-B86DC470",Boolean.TRUE);
		refundedKeys.put("B326430-2219272D",Boolean.TRUE);
		refundedKeys.put("B326526-4DA21F1C",Boolean.TRUE);
		refundedKeys.put("B326667-793FDF3C",Boolean.TRUE);
		refundedKeys.put("B326757-C22A72D8",Boolean.TRUE);
		refundedKeys.put("B326804-C056C41A",Boolean.TRUE);
		refundedKeys.put("B326861-1D701152",Boolean.TRUE);
		refundedKeys.put("B326873-31ADB8F5",Boolean.TRUE);
		refundedKeys.put("B326878-01C3E44A",Boolean.TRUE);
		refundedKeys.put("B326883-E0D7E369",Boolean.TRUE);
		refundedKeys.put("B326917-16C0537C",Boolean.TRUE);
		refundedKeys.put("B327009-2E45B97A",Boolean.TRUE);
		refundedKeys.put("B327016-389E8EE8",Boolean.TRUE);
		refundedKeys.put("B327034-5015C861",Boolean.TRUE);
		refundedKeys.put("B327052-8F21B49D",Boolean.TRUE);
		refundedKeys.put("B327136-EB729DFA",Boolean.TRUE);
		refundedKeys.put("B327150-1C1B979A",Boolean.TRUE);
		refundedKeys.put("B327277-110BB669",Boolean.TRUE);
		refundedKeys.put("B327313-C7C190F8",Boolean.TRUE);
		refundedKeys.put("B327343-94E7EFE5",Boolean.TRUE);
		refundedKeys.put("B327388-62EBE444",Boolean.TRUE);
		refundedKeys.put("B327413-06BC474F",Boolean.TRUE);
		refundedKeys.put("B327434-576DA964",Boolean.TRUE);
		refundedKeys.put("B327445-320E827F",Boolean.TRUE);
		refundedKeys.put("B327468-D0C77F72",Boolean.TRUE);
		refundedKeys.put("B327474-3E45BE75",Boolean.TRUE);
		refundedKeys.put("B327481-E2AC7ECB",Boolean.TRUE);
		refundedKeys.put("B327524-F7BA6F4E",Boolean.TRUE);
		refundedKeys.put("B327566-CEB94468",Boolean.TRUE);
		refundedKeys.put("B327589-0CA6FC3F",Boolean.TRUE);
		refundedKeys.put("B327856-52CB3DDA",Boolean.TRUE);
		refundedKeys.put("B327986-CF6A7810",Boolean.TRUE);
		refundedKeys.put("B328032-7F5CAF8F",Boolean.TRUE);
		refundedKeys.put("B328033-FED6BF5D",Boolean.TRUE);
		refundedKeys.put("B328079-433EA338",Boolean.TRUE);
		refundedKeys.put("B328242-C506CEC8",Boolean.TRUE);
		refundedKeys.put("B328282-8566F681",Boolean.TRUE);
		refundedKeys.put("B328294-6CCC5096",Boolean.TRUE);
		refundedKeys.put("B328366-700E7319",Boolean.TRUE);
		refundedKeys.put("B328395-19B32CE4",Boolean.TRUE);
		refundedKeys.put("B328427-BB7020D7",Boolean.TRUE);
		refundedKeys.put("B328458-296BDA68",Boolean.TRUE);
		refundedKeys.put("B328493-AF2988AB",Boolean.TRUE);
		refundedKeys.put("B328548-49AE64F5",Boolean.TRUE);
		refundedKeys.put("B328549-A7E42A3B",Boolean.TRUE);
		refundedKeys.put("B328555-D2BC810F",Boolean.TRUE);
		refundedKeys.put("B328758-EB45F3C4",Boolean.TRUE);
		refundedKeys.put("B328781-4E9305A0",Boolean.TRUE);
		refundedKeys.put("B328879-B66D50DC",Boolean.TRUE);
		refundedKeys.put("B328915-7719E43D",Boolean.TRUE);
		refundedKeys.put("B328930-4279FBAC",Boolean.TRUE);
		refundedKeys.put("B328964-218E1694",Boolean.TRUE);
		refundedKeys.put("B328977-6C14DE1E",Boolean.TRUE);
		refundedKeys.put("B328978-6A4D6E1F",Boolean.TRUE);
		refundedKeys.put("B329092-1EB8816B",Boolean.TRUE);
		refundedKeys.put("B329151-1067A0B1",Boolean.TRUE);
		refundedKeys.put("B329262-6A440CF5",Boolean.TRUE);
		refundedKeys.put("B329265-5CA7F3AA",Boolean.TRUE);
		refundedKeys.put("B329301-CD72041A",Boolean.TRUE);
		refundedKeys.put("B329378-F2109B69",Boolean.TRUE);
		refundedKeys.put("B329399-41FF0C54",Boolean.TRUE);
		refundedKeys.put("B329475-29BF2DF5",Boolean.TRUE);
		refundedKeys.put("B329504-130C0516",Boolean.TRUE);
		refundedKeys.put("B329523-9BA5D046",Boolean.TRUE);
		refundedKeys.put("B329620-542B33EA",Boolean.TRUE);
		refundedKeys.put("B329662-03C02F76",Boolean.TRUE);
		refundedKeys.put("B329708-5CA4E7E5",Boolean.TRUE);
		refundedKeys.put("B329824-31483C2F",Boolean.TRUE);
		refundedKeys.put("B329898-6E5F46C3",Boolean.TRUE);
		refundedKeys.put("B329965-17A7884F",Boolean.TRUE);
		refundedKeys.put("B329971-AC4717BA",Boolean.TRUE);
		refundedKeys.put("B329995-1719A18C",Boolean.TRUE);
		refundedKeys.put("B330807-C8026F22",Boolean.TRUE);
		refundedKeys.put("B331000-04C03376",Boolean.TRUE);
		refundedKeys.put("B331028-22C0F7F1",Boolean.TRUE);
		refundedKeys.put("B331110-FEE0DE04",Boolean.TRUE);
		refundedKeys.put("B331120-B48AA568",Boolean.TRUE);
		refundedKeys.put("B331138-84C445B6",Boolean.TRUE);
		refundedKeys.put("B331142-FF658E9B",Boolean.TRUE);
		refundedKeys.put("B331156-3032297F",Boolean.TRUE);
		refundedKeys.put("B331257-E5AD8DD3",Boolean.TRUE);
		refundedKeys.put("B331412-7D4B49A0",Boolean.TRUE);
		refundedKeys.put("B331505-4EB24B76",Boolean.TRUE);
		refundedKeys.put("B331517-E655E9CF",Boolean.TRUE);
		refundedKeys.put("B331547-53844F08",Boolean.TRUE);
		refundedKeys.put("B331612-64FF44E6",Boolean.TRUE);
		refundedKeys.put("B331633-AF7709D0",Boolean.TRUE);
		refundedKeys.put("B331717-759A33CD",Boolean.TRUE);
		refundedKeys.put("B331774-75A7B156",Boolean.TRUE);
		refundedKeys.put("B331789-10CBDB9A",Boolean.TRUE);
		refundedKeys.put("B331822-CBB7E520",Boolean.TRUE);
		refundedKeys.put("B331906-4BBCC0F7",Boolean.TRUE);
		refundedKeys.put("B331951-4BEC845D",Boolean.TRUE);
		refundedKeys.put("B331982-72F50BB3",Boolean.TRUE);
		refundedKeys.put("B332163-9809A936",Boolean.TRUE);
		refundedKeys.put("B332178-012DEED0",Boolean.TRUE);
		refundedKeys.put("B332195-607DFDA9",Boolean.TRUE);
		refundedKeys.put("B332294-8BE14FEE",Boolean.TRUE);
		refundedKeys.put("B332303-F6EB860D",Boolean.TRUE);
		refundedKeys.put("B333581-8ABBE000",Boolean.TRUE);
		refundedKeys.put("B333602-1FD7FA40",Boolean.TRUE);
		refundedKeys.put("B333607-A1CAE506",Boolean.TRUE);
		refundedKeys.put("B333638-F3AEFB18",Boolean.TRUE);
		refundedKeys.put("B333663-F0DB5C0B",Boolean.TRUE);
		refundedKeys.put("B333692-43DC8DB8",Boolean.TRUE);
		refundedKeys.put("B334721-AEF51F03",Boolean.TRUE);
		refundedKeys.put("B334762-B1B5E5CB",Boolean.TRUE);
		refundedKeys.put("B334767-94F9AC05",Boolean.TRUE);
		refundedKeys.put("B335381-0C356605",Boolean.TRUE);
		refundedKeys.put("B338070-64CAABD1",Boolean.TRUE);
		refundedKeys.put("B338166-AB93F9E3",Boolean.TRUE);
		refundedKeys.put("B338200-646665A4",Boolean.TRUE);
		refundedKeys.put("B338203-AE908280",Boolean.TRUE);
		refundedKeys.put("B338212-407E6D9F",Boolean.TRUE);
		refundedKeys.put("B338261-6F60A0B7",Boolean.TRUE);
		refundedKeys.put("B338279-518F6EA0",Boolean.TRUE);
		refundedKeys.put("B339229-DB953F71",Boolean.TRUE);
		// Entries with a different leading letter or a different number of digits are matched in
		// exactly the same way, because hasBeenRefunded does no parsing of the key.
		refundedKeys.put("S10394861-E57D495A",Boolean.TRUE);
		refundedKeys.put("S10394855-45AB1DC6",Boolean.TRUE);
		refundedKeys.put("S10394881-AFAE1E29",Boolean.TRUE);
		refundedKeys.put("S10394859-FD380C59",Boolean.TRUE);
		refundedKeys.put("S10394880-0488A220",Boolean.TRUE);
		refundedKeys.put("S10394893-F62C30D5",Boolean.TRUE);
		refundedKeys.put("S10394873-54203EB5",Boolean.TRUE);
		refundedKeys.put("S10394876-31CA74A9",Boolean.TRUE);
		refundedKeys.put("S10394952-789EBB1E",Boolean.TRUE);
		refundedKeys.put("S10394941-E3B624E7",Boolean.TRUE);
		refundedKeys.put("S10394895-20584703",Boolean.TRUE);
		// Entries out of sorted order still work, since a HashMap lookup does not depend on
		// insertion order; putting the same key twice just overwrites TRUE with TRUE.
		refundedKeys.put("B2000145-37C79C33",Boolean.TRUE);
		refundedKeys.put("B320332-ED48A304",Boolean.TRUE);
	}
	
	/**
	 * The checks run in a fixed order: the preference key, then the primary resource directory,
	 * then the alternate one. Each later check runs only while isRegistered is still false.
	 * isUpgradeable is never cleared by a later step, so a preference key valid only against an
	 * older secret can leave it true even after a bundled file sets isRegistered.
	 */
	public LicenseInfo(Main main) {
		// Must be assigned before the loaders run, because loadUserLicenseInfo reaches the
		// preferences through main.
		this.main = main;
		
		// The guard chain below depends on starting from false, so loadUserLicenseInfo always runs
		// at least once.
		isRegistered = false;
		// Must exist before loadJarLicenseInfo calls readFrom on it. If it were null, the
		// resulting NullPointerException would be swallowed by that method's catch and the bundled
		// check would fail without notice.
		licenseInfo = new StreamTable();

		/* check if there is a keyfile specified in the user prefs */
		if (!isRegistered) loadUserLicenseInfo();
		
		/* look in the jar file for our license data */
		if (!isRegistered) loadJarLicenseInfo("/com/pelnovia/apps/md/etc/");
		
		/* fall back to the alternate location in the jar */
		if (!isRegistered) loadJarLicenseInfo("/com/exampledev/apps/pelnovia/etc/");
	}
	
	/**
	 * All six getSetting calls are evaluated on every call, innermost first, because Java
	 * evaluates arguments before the enclosing call. Each call receives the value from the next
	 * older setting name as its fallback argument, so the newest stored name wins. If none of the
	 * names is set, the chain ends at the null default. setRegistrationKey writes only
	 * gen.lic_key2015, which is the first name tried here.
	 */
	public String getLicenseKey() {
		// The preferences object is fetched once and reused for all six lookups.
		UserPreferences prefs = main.getPreferences();
		
		/* try 2015 first, then 2014, 2011, 2010, 2004 and the original key */
		return prefs.getSetting("gen.lic_key2015",
									prefs.getSetting("gen.lic_key2014", 
										prefs.getSetting("gen.lic_key2011",
											prefs.getSetting("gen.lic_key2010", 
												prefs.getSetting("gen.lic_key2004", prefs.getSetting("gen.lic_key", null)
												)
											)
										)
									)
							  );
	}
	
	/**
	 * Turns the stored preference key into the two flags. Worked outcomes: no stored key gives
	 * both flags false. A key valid against k6 gives registered, unless it is in refundedKeys, in
	 * which case both flags are false. A key valid only against k4 gives not registered but
	 * upgradeable. Any Throwable, including one from a null main, is printed only when Main.DEBUG
	 * is set and leaves the flags as they were.
	 */
	private final void loadUserLicenseInfo() {
		try {
			// May be null when none of the six preference names is stored; that case is handled
			// just below.
			String licenseKey = getLicenseKey();
			// With no key at all, both flags are reset so the outcome does not depend on earlier
			// state, and the constructor goes on to the bundled files.
			if (licenseKey == null) {
				isRegistered = false;
				isUpgradeable = false;
				return;
			} else {
				// verify2015Key already falls back to the 2014 check, and for "AAPL"-prefixed keys
				// to every older generation, so any such key lands in isRegistered rather than
				// isUpgradeable.
				isRegistered = verify2015Key(licenseKey);
				// Upgradeability is computed only for keys that did not register. The || chain
				// stops at the first generation that matches, so in the worst case all five older
				// checks run once each.
				if (!isRegistered) {
					/* try the 2014 key, 2011, 2010, pre-2008, then 2008 */
					isUpgradeable = verify2014Key(licenseKey) || verify2011Key(licenseKey) || verify2010Key(licenseKey) || verifyPre2008Key(licenseKey) || verify2008Key(licenseKey);
				}
				
				// Only a registered key is looked up in refundedKeys. A key that only sets
				// isUpgradeable is not checked against the table, so it keeps that flag.
				if (isRegistered) {
					/* check the refunded list here */
					if (hasBeenRefunded(licenseKey)) {
						// Clearing both flags makes a refunded key count as neither state. Because
						// isRegistered is now false, the constructor continues and still tries the
						// bundled license files.
						isUpgradeable = false;
						isRegistered = false;
					}
				}
			}
			return;
			
		} catch (Throwable t) { if (Main.DEBUG) System.err.println("exception loading user license info: "+t); }
	}
	
	/**
	 * infoPath must end with '/', since the file names are appended directly to it. The method
	 * buffers license.info, parses it into licenseInfo, builds six MD5 digests of
	 * secret-then-file-bytes, and reads up to 16 bytes of license.hash to compare against them.
	 * Worked outcomes: a missing license.info returns with no change. A hash equal to the k6 or k5
	 * digest sets isRegistered. A hash equal to an older digest sets isUpgradeable. A missing
	 * license.hash throws into the catch, leaving licenseInfo filled but both flags unchanged.
	 */
	private final void loadJarLicenseInfo(String infoPath) {
		// The same variable holds first the license.info stream and later the license.hash stream.
		InputStream in;
		try {
			
			in = getClass().getResourceAsStream(infoPath+"license.info");
			// A missing license.info is treated as normal: the method returns quietly and leaves
			// the flags to the other checks.
			if (in == null) return;
			
			// The whole resource is collected into memory so the same bytes can be both parsed and
			// hashed.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int r;
			// read returns -1 only at end of stream, so the loop continues on any count of 0 or
			// more. For a 2500-byte file it copies 1024, 1024 and 452 bytes, then stops on -1.
			while ((r = in.read(buf)) >= 0) {
				bout.write(buf, 0, r);
			}
			// Closed after the full read and before parsing, since parsing works from the
			// in-memory copy.
			in.close();
			// From here buf holds the exact file contents rather than the 1024-byte scratch
			// buffer. The digests below therefore cover exactly the bytes that readFrom parses.
			buf = bout.toByteArray();
				
			// Parsing happens before any hash check, so a file that later fails verification has
			// still been loaded into licenseInfo. If readFrom throws, hashing is skipped and the
			// flags stay unchanged.
			licenseInfo.readFrom(new ByteArrayInputStream(buf));
			
			/* now create the local hash */
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			
			/* pre-2008 key */
			md5.update(Main.k1);
			// The order matters: the secret is fed before the file bytes, and swapping the two
			// would produce a different digest that no stored hash would match.
			md5.update(buf);
			// digest() finishes the computation and leaves a 16-byte MD5 result; that length later
			// sizes realHash.
			byte[] hash = md5.digest();
			
			/* 2008 key  */
			md5.reset();
			// Same file bytes, paired with the 2008 secret k2. Only the leading secret differs
			// between the six digests.
			md5.update(Main.k2);
			md5.update(buf);

			// Result for k2, compared only in the upgradeable branch below.
			byte[] hash2 = md5.digest();
			
			/* 2010 key */
			md5.reset();
			// Same file bytes, paired with the 2010 secret k3.
			md5.update(Main.k3);
			md5.update(buf);

			// Result for k3, used only for upgradeability.
			byte[] hash3 = md5.digest();
			
			/* 2011 key */
			md5.reset();
			// Same file bytes, paired with the 2011 secret k4.
			md5.update(Main.k4);
			md5.update(buf);

			// Result for k4, the newest secret that still yields only upgradeability.
			byte[] hash4 = md5.digest();
	
			/* 2014 key */
			md5.reset();
			// Same file bytes, paired with the 2014 secret k5. A match here counts as registered,
			// not just upgradeable.
			md5.update(Main.k5);
			md5.update(buf);
			
			// Result for k5, accepted in the registered branch below.
			byte[] hash5 = md5.digest();

			/* 2015 key */
			md5.reset();
			// Same file bytes, paired with the 2015 secret k6.
			md5.update(Main.k6);
			md5.update(buf);
			
			// Result for k6, checked first below together with hash5.
			byte[] hash6 = md5.digest();
			
			// Sized from the MD5 length (16 bytes), so at most that many bytes of license.hash are
			// used and the rest of the file is ignored. If the file is shorter, the remaining
			// entries stay 0.
			byte[] realHash = new byte[hash.length];

			/* read the stored hash from license.hash */
			in = getClass().getResourceAsStream(infoPath+"license.hash");
			// A license.info without its license.hash is turned into an exception so the catch
			// below handles it. licenseInfo stays filled, but no flag changes.
			if (in == null) {
				throw new Exception("license file not found ");
			}

			// The loop condition calls in.read() before testing idx. After 16 bytes are stored,
			// one more byte is therefore read and discarded before the loop ends.
			int idx = 0, b;
			while ((b = in.read()) >= 0 && idx < realHash.length) realHash[idx++] = (byte)b;
			
			/* now compare the hashes */

			/* 2015 or 2014 key check */
			if (Arrays.equals(realHash, hash6) || Arrays.equals(realHash, hash5)) {
	
				// A digest from either of the two newest secrets makes the bundled file count as a
				// full registration.
				isRegistered = true;
			
			} else if (Arrays.equals(realHash, hash6) || Arrays.equals(realHash, hash5) || Arrays.equals(realHash, hash4) || Arrays.equals(realHash, hash3) 
					|| Arrays.equals(realHash, hash2) || Arrays.equals(realHash, hash) ) {
				
				// Reached only when neither k6 nor k5 matched, so in practice this flag comes from
				// a match against k4, k3, k2 or k1.
				isUpgradeable = true;
				
			} 
			
			return;
			
		} catch (Throwable e) {
			// Every failure lands here: a missing algorithm, a read or parse error, or a missing
			// license.hash. It is reported only when Main.DEBUG is set, and the flags keep
			// whatever values they had before this call.
			if (Main.DEBUG) System.err.println("exception loading license info: "+e);
		}
	}
	
	/**
	 * Reflects the latest state. It is set once by the constructor and may be changed afterwards
	 * by setRegistrationKey, either to true on a 2015 match or to false for a pre-2008 key in the
	 * upgrade range.
	 */
	public boolean isRegistered() {
		return isRegistered;
	}
	
	/**
	 * Set this registration Key to the main application.
	 * Check its validity first.
	 * 
	 * @param key An user entered key.
	 * @return true if this key is valid and it has been set to the main app.
	 */
	public boolean setRegistrationKey(String key) {
		// A null key throws a NullPointerException here, since nothing in this method catches it.
		// Surrounding whitespace is removed so that pasted keys verify, but letter case is kept as
		// typed.
		key = key.trim();
				
		/* check for pre 2008 keys to see if upgradeable */
		boolean isOldKey = verifyPre2008Key(key);
		// A pre-2008 key whose id parses to a value strictly between 202128 and 202700 is rejected
		// before the 2015 check. For example, a parsed value of 202500 sets isUpgradeable, clears
		// isRegistered and returns false. The bounds 202128 and 202700 themselves fall through to
		// the 2015 check.
		if (isOldKey) { 
			// Uses only the part before the first '-', the same id part that the verify methods
			// hash, reduced to a number by StringUtils.
			String strippedKey = StringUtils.stripNonNumbers(StringUtils.fieldIndex(key,'-',0),'.');
			double keyVal = StringUtils.parseRate(strippedKey,'.');
			if (keyVal > 202128 && keyVal < 202700) {
				isUpgradeable = true;
				// Clearing isRegistered here can demote a session that was already registered, if
				// the user enters a key in this range.
				isRegistered = false;
				return false;
			}
		}
		
		/* 2015 key check */
		if (this.verify2015Key(key)) {
			// Any key accepted by verify2015Key is stored under gen.lic_key2015, including 2014
			// keys and "AAPL"-prefixed older keys. getLicenseKey reads that name first on the next
			// start. Note that this path does not consult refundedKeys, while loadUserLicenseInfo
			// does so on the next start.
			isRegistered = true;
			// The setting is written before saving. If savePreferences throws, the failure is
			// ignored, and the in-memory setting and isRegistered still hold for this run.
			main.getPreferences().setSetting("gen.lic_key2015", key);
			/* persist the new key right away */
			try { main.savePreferences(); } catch (Throwable t) {}
			
			return true;
		}
		
		// Any other key leaves both flags as they were. This includes a pre-2008 key outside the
		// range above, which does not set isUpgradeable on this path.
		return false;
	}
	
	/**
	 * Returns false for null. Otherwise it normalizes the key the same way the table entries are
	 * written, so " b123-abcd " is looked up as "B123-ABCD".
	 */
	private boolean hasBeenRefunded(String key) {
		if (key == null) return false;	
		key = key.toUpperCase().trim();
		return refundedKeys.containsKey(key);
	}
	
	/* key verification methods */
	private boolean verifyPre2008Key(final String key) {
		/* the pre 2008 keys are
		 * <id>-<first 8 hex chars of an md5 hash>
		 * 
		 * so just take the <id> portion (before the -) and MD5 it
		 * with the pre-2008 key (k1) and see if the produced
		 * hash (hex encoded) matches
		 */
		
		String id = StringUtils.fieldIndex(key,'-',0);
		// The verify part is compared as a string, so it must be written exactly as encodeHex
		// formats the digest prefix.
		String verifyPart = StringUtils.fieldIndex(key,'-',1);
		
		try {
			// Any exception from getInstance, decodeHex or encodeHex is caught below and turns
			// into a rejection.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			/* pre-2008 key */
			md5.update(Main.k1);
			// The id is hashed as the bytes that decodeHex produces from it, not as its
			// characters. An id that decodeHex cannot handle ends up in the catch.
			md5.update(StringUtils.decodeHex(id));
			byte[] hash = md5.digest();
			// A 16-byte MD5 digest encodes to 32 hex characters, and substring(0,8) keeps those
			// for the first 4 bytes. The equals below is case-sensitive, so the verify part must
			// use the same letter case as encodeHex.
			String hashStr = StringUtils.encodeHex(hash, false).substring(0,8);
			return hashStr.equals(verifyPart);
			
		} catch (Exception e) {
			// Unlike the loaders, these checks print errors whether or not Main.DEBUG is set. This
			// includes failures for keys that are simply malformed.
			System.err.println("License Hash error: "+e);
			return false;
		}		
	}
	
	/**
	 * Same scheme as verifyPre2008Key, but the digest starts with k2. It is reached from
	 * loadUserLicenseInfo's upgrade chain and from the "AAPL" fallbacks.
	 */
	private boolean verify2008Key(final String key) {
		String id = StringUtils.fieldIndex(key,'-',0);
		String verifyPart = StringUtils.fieldIndex(key,'-',1);
		
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			/* 2008 key */
			md5.update(Main.k2);
			md5.update(StringUtils.decodeHex(id));
			byte[] hash = md5.digest();
			// Again only the first 4 digest bytes, as 8 hex characters, are compared with the part
			// after the '-'.
			String hashStr = StringUtils.encodeHex(hash, false).substring(0,8);
			return hashStr.equals(verifyPart);
			
		} catch (Exception e) {
			System.err.println("License Hash error: "+e);
			return false;
		}		
	}
		
	/**
	 * Returns false for null or empty input. Otherwise it tries the k5 digest, and if that does
	 * not match, accepts older generations only for keys starting with "AAPL".
	 */
	private boolean verify2014Key (final String key) {
		if (key != null && key.length() > 0){
			
			// Splits at '-': the first field is hashed and the second is the expected 8-character
			// prefix.
			String id = StringUtils.fieldIndex(key,'-',0);
			String verifyPart = StringUtils.fieldIndex(key,'-',1);

			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				/* 2014 key */
				md5.update(Main.k5);
				md5.update(StringUtils.decodeHex(id));
				
				// Digest of k5 followed by the decoded id; only its first 4 bytes matter for the
				// comparison.
				byte[] hash = md5.digest();
				String hashStr = StringUtils.encodeHex(hash, false).substring(0,8);
				
				// A mismatch does not return here; control falls through to the prefix check after
				// the try block.
				boolean registered = hashStr.equals(verifyPart);
				
				/* 2014 key matched, no need to check older keys */
				if (registered) return true;	
				
			} catch (Exception e) {
				// An exception here also falls through to the prefix check instead of rejecting at
				// once, so an "AAPL" key can still pass through an older generation.
				System.err.println("License Hash error: "+e);
			}
		
			/* the build number is parsed from the key but not used */
			String strippedKey = StringUtils.stripNonNumbers(StringUtils.fieldIndex(key,'-',0),'.');
			StringUtils.parseRate(strippedKey,'.');
	
			// Only "AAPL"-prefixed keys get the older-generation checks. For example, a key valid
			// only against k4 without that prefix returns false here; loadUserLicenseInfo still
			// catches it through its own verify2011Key call.
			if (key.startsWith("AAPL")) {
				/* for backward compatibility */
				return verify2011Key(key) || verify2010Key(key) || verify2008Key(key) || verifyPre2008Key(key);
			} else {
				// Keys that fail the k5 check and lack the prefix are rejected outright.
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * The entry check for current keys. It accepts a k6 match, then any key verify2014Key accepts,
	 * which for "AAPL"-prefixed keys includes every older generation. A true result therefore does
	 * not mean the key was made with k6.
	 */
	private boolean verify2015Key (final String key) {
		if (key != null && key.length() > 0){
			
			// Same id and verify split as the other generations; the key is not normalized for
			// case or whitespace here.
			String id = StringUtils.fieldIndex(key,'-',0);
			String verifyPart = StringUtils.fieldIndex(key,'-',1);

			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				/* 2015 key */
				md5.update(Main.k6);
				// Digest of k6 followed by the decoded id; only its first 4 bytes matter for the
				// comparison.
				md5.update(StringUtils.decodeHex(id));
				
				byte[] hash = md5.digest();
				String hashStr = StringUtils.encodeHex(hash, false).substring(0,8);
				
				// A mismatch does not return here; control falls through to the 2014 check and
				// then the prefix check below.
				boolean registered = hashStr.equals(verifyPart);
				
				/* 2015 successful licensing no need to parse lower keys */
				if (registered) return true;	
				
			} catch (Exception e) {
				// An exception also falls through to the backward-compatible checks instead of
				// rejecting.
				System.err.println("License Hash error: "+e);
			}
		
			/* the build number is parsed from the key but not used */
			String strippedKey = StringUtils.stripNonNumbers(StringUtils.fieldIndex(key,'-',0),'.');
			StringUtils.parseRate(strippedKey,'.');
		
			/* for backward compatibility - 2014 */
			if (verify2014Key(key)) return true;
			// Reached only after verify2014Key has returned false. For an "AAPL" key, the chain
			// below calls verify2014Key a second time, which repeats that same work before it
			// moves on to the older generations.
			if (key.startsWith("AAPL")) {
				/* for backward compatibility */
				return verify2014Key(key) || verify2011Key(key) || verify2010Key(key) || verify2008Key(key) || verifyPre2008Key(key);
			} else {
				// A non-"AAPL" key that matched neither k6 nor k5 is rejected.
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Same scheme with k4. A key valid here alone yields upgradeability in loadUserLicenseInfo,
	 * and full registration only through the "AAPL" fallback.
	 */
	private boolean verify2011Key(final String key) {
		String id = StringUtils.fieldIndex(key,'-',0);
		String verifyPart = StringUtils.fieldIndex(key,'-',1);
		
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			/* 2011 key */
			md5.update(Main.k4);
			// The id is decoded from hex before hashing, exactly as in the other generations, so
			// the same key text can be tested against every secret.
			md5.update(StringUtils.decodeHex(id));
			byte[] hash = md5.digest();
			String hashStr = StringUtils.encodeHex(hash, false).substring(0,8);
			// The if/else below returns this comparison unchanged: true on a match of the
			// 8-character prefix, false otherwise.
			boolean registered = hashStr.equals(verifyPart);

			if (!registered)
				return false;
			else {
				return true;
			}
			
		} catch (Exception e) {
			System.err.println("License Hash error: "+e);
			return false;
		}		
	}
	
	/**
	 * Same scheme with k3. Its results are used in loadUserLicenseInfo's upgrade chain and in both
	 * "AAPL" fallbacks.
	 */
	private boolean verify2010Key(final String key) {
		String id = StringUtils.fieldIndex(key,'-',0);
		String verifyPart = StringUtils.fieldIndex(key,'-',1);
		
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			/* 2010 key */
			md5.update(Main.k3);
			// The input order is the same as everywhere else, secret first and then the decoded
			// id; changing it would reject every existing key of this generation.
			md5.update(StringUtils.decodeHex(id));
			byte[] hash = md5.digest();
			String hashStr = StringUtils.encodeHex(hash, false).substring(0,8);
			// Only the first 8 hex characters, covering 4 digest bytes, are compared. The branches
			// below just return this result.
			boolean registered = hashStr.equals(verifyPart);

			if (!registered)
				return false;
			else {
				return true;
			}
			
		} catch (Exception e) {
			// A malformed id or an unavailable MD5 algorithm is reported on stderr and counts as a
			// non-match.
			System.err.println("License Hash error: "+e);
			return false;
		}		
	}
}
