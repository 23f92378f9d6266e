/*
 * Holds one race result record as a map of named attribute values plus named lists of related
 * guids, both reached through calls inherited from ManagedObject. The constructor seeds every
 * attribute key with a default. Each attribute then has a nullable getter and a setter, and number
 * and boolean attributes also have a primitive getter that falls back to 0, 0.0f or false.
 * Relationship getters read the stored guid list and resolve each guid through the shared
 * ManagedObjectContext on every call, so this class keeps no references to related objects of its
 * own. Two to-one links and one to-many link are exposed.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method below depends on members inherited from ManagedObject: attributeMap,
 * _managedContext, objectId and the attribute and relationship helpers.
 */
public class _TLDTSResults extends com.garmevel.traxxaslink.traxxasdb.ManagedObject {

		/**
		 * A fixed name for this entity type; it is a static constant and is not stored in
		 * attributeMap.
		 */
		public static final java.lang.String entityName = "TLDTSResults";
		
		
		/**
		 * Empty here, so this entity declares no child names.
		 */
		public static final String[] childNames = {			
		};

		
		/**
		 * super runs first, as Java requires, so the inherited fields are initialised before the
		 * defaults below are put into attributeMap.
		 */
		public _TLDTSResults(String guid, ManagedObjectContext managedContext) {
			super(guid, managedContext);
			
			
			// Every key is seeded so later reads find an entry. Keys seeded with null (comment,
			// both disqualified flags, both racer guids) make the nullable getters return null,
			// and the primitive getters return false, until a value is set.
			attributeMap.put("cleared", (Boolean) false);
			attributeMap.put("comment", null);
			attributeMap.put("created", (Float) 0.0f);
			attributeMap.put("identifier", (Integer) 0);
			attributeMap.put("isTournamentRace", (Boolean) false);
			attributeMap.put("lane1DialInTime", (Float) 0.0f);
			attributeMap.put("lane1Disqualified", null);
			attributeMap.put("lane1ElapsedTime", (Float) 0.0f);
			attributeMap.put("lane1RacerGuid", null);
			attributeMap.put("lane1ReactionTime", (Float) 0.0f);
			attributeMap.put("lane1VehicleSpeed", (Float) 0.0f);
			attributeMap.put("lane2DialInTime", (Float) 0.0f);
			attributeMap.put("lane2Disqualified", null);
			attributeMap.put("lane2ElapsedTime", (Float) 0.0f);
			attributeMap.put("lane2RacerGuid", null);
			attributeMap.put("lane2ReactionTime", (Float) 0.0f);
			attributeMap.put("lane2VehicleSpeed", (Float) 0.0f);
			// laneSelection starts at 3, not 0, so get_laneSelectionValue returns 3 on a new
			// object.
			attributeMap.put("laneSelection", (Integer) 3);
			attributeMap.put("modified", (Float) 0.0f);
			// trackName starts as the literal text shown, and get_trackName returns that text
			// unchanged until set_trackName replaces it.
			attributeMap.put("trackName", (String) "DTS.DefaultTrackName");
			attributeMap.put("winner", (Integer) 0);
		}

		
		
	
				/**
				 * Accepts either a Boolean or an Integer, so a flag held as a number still reads
				 * as a boolean: 1 or -5 gives true and 0 gives false. Anything else, including
				 * null, gives null.
				 */
				public Boolean get_cleared() {
					Object object = getAttributeValue("cleared");
					
					if (object instanceof Boolean) {
						return (Boolean) object;
					}
					
					if (object instanceof Integer) {
						return (Integer) object != 0;
					}
					
					return null;
				}
				public void set_cleared(Boolean _cleared) {
					setAttributeValue("cleared", _cleared);
				}
				/**
				 * Uses the same conversion as get_cleared, but a null or other-typed value becomes
				 * false. Callers of this method therefore cannot tell an unset flag from a false
				 * one.
				 */
				public boolean get_clearedValue() {
					Object object = getAttributeValue("cleared");
					
					if (object instanceof Boolean) {
                        return (Boolean) object;
					}
					
					if (object instanceof Integer) {
                        return (Integer) object != 0;
					}
					
					return false;
				}
			
	
				/**
				 * Casts without a type check: a String or null passes, but any other stored type
				 * throws ClassCastException here.
				 */
				public java.lang.String get_comment() {
					return (String) getAttributeValue("comment");
				}
				public void set_comment(java.lang.String _comment) {
					setAttributeValue("comment", _comment);
				}
				
			
	
				/**
				 * Only a Float passes the check. A Double or Integer stored under created reads as
				 * null here and as 0.0f in get_createdValue, with no numeric conversion.
				 */
				public Float get_created() {
					Object object = getAttributeValue("created");
					
					if (object instanceof Float) {
						return (Float) object;
					}
					
					return null;
				}
				public void set_created(Float _created) {
					setAttributeValue("created", _created);
				}
				public float get_createdValue() {
					Object object = getAttributeValue("created");
					
					if (object instanceof Float) {
                        return (Float) object;
					}
					
					return 0.0f;
				}
			
	
				/**
				 * Seeded with 0 by the constructor, so this returns 0 rather than null on a new
				 * object. null appears only when the stored value is null or is not an Integer.
				 */
				public Integer get_identifier() {
					Object object = getAttributeValue("identifier");
					
					if (object instanceof Integer) {
						return (Integer) object;
					}
					
					return null;
				}
				public void set_identifier(Integer _identifier) {
					setAttributeValue("identifier", _identifier);
				}
				/**
				 * Unboxes the stored Integer. The 0 fallback below is indistinguishable from a
				 * stored 0.
				 */
				public int get_identifierValue() {
					Object object = getAttributeValue("identifier");
					
					if (object instanceof Integer) {
                        return (Integer) object;
					}
					
					return 0;
				}
			
	
				/**
				 * Read the same way as cleared (a Boolean, or an Integer treated as true when
				 * non-zero), and seeded with false by the constructor.
				 */
				public Boolean get_isTournamentRace() {
					Object object = getAttributeValue("isTournamentRace");
					
					if (object instanceof Boolean) {
						return (Boolean) object;
					}
					
					if (object instanceof Integer) {
						return (Integer) object != 0;
					}
					
					return null;
				}
				public void set_isTournamentRace(Boolean _isTournamentRace) {
					setAttributeValue("isTournamentRace", _isTournamentRace);
				}
				public boolean get_isTournamentRaceValue() {
					Object object = getAttributeValue("isTournamentRace");
					
					if (object instanceof Boolean) {
                        return (Boolean) object;
					}
					
					if (object instanceof Integer) {
                        return (Integer) object != 0;
					}
					
					return false;
				}
			
	
				/**
				 * Seeded with 0.0f, so an unset dial-in time and a real zero read the same through
				 * both getters.
				 */
				public Float get_lane1DialInTime() {
					Object object = getAttributeValue("lane1DialInTime");
					
					if (object instanceof Float) {
						return (Float) object;
					}
					
					return null;
				}
				public void set_lane1DialInTime(Float _lane1DialInTime) {
					setAttributeValue("lane1DialInTime", _lane1DialInTime);
				}
				public float get_lane1DialInTimeValue() {
					Object object = getAttributeValue("lane1DialInTime");
					
					if (object instanceof Float) {
                        return (Float) object;
					}
					
					return 0.0f;
				}
			
	
				/**
				 * Seeded with null, unlike the other two flags. On a new object this returns null
				 * while get_lane1DisqualifiedValue returns false.
				 */
				public Boolean get_lane1Disqualified() {
					Object object = getAttributeValue("lane1Disqualified");
					
					if (object instanceof Boolean) {
						return (Boolean) object;
					}
					
					if (object instanceof Integer) {
						return (Integer) object != 0;
					}
					
					return null;
				}
				public void set_lane1Disqualified(Boolean _lane1Disqualified) {
					setAttributeValue("lane1Disqualified", _lane1Disqualified);
				}
				public boolean get_lane1DisqualifiedValue() {
					Object object = getAttributeValue("lane1Disqualified");
					
					if (object instanceof Boolean) {
                        return (Boolean) object;
					}
					
					if (object instanceof Integer) {
                        return (Integer) object != 0;
					}
					
					return false;
				}
			
	
				/**
				 * Follows the same Float-only rule as the other time and speed getters: a value of
				 * another numeric type reads as null here and as 0.0f below.
				 */
				public Float get_lane1ElapsedTime() {
					Object object = getAttributeValue("lane1ElapsedTime");
					
					if (object instanceof Float) {
						return (Float) object;
					}
					
					return null;
				}
				public void set_lane1ElapsedTime(Float _lane1ElapsedTime) {
					setAttributeValue("lane1ElapsedTime", _lane1ElapsedTime);
				}
				public float get_lane1ElapsedTimeValue() {
					Object object = getAttributeValue("lane1ElapsedTime");
					
					if (object instanceof Float) {
                        return (Float) object;
					}
					
					return 0.0f;
				}
			
	
				/**
				 * Holds a guid as plain text in attributeMap, not as a relationship. Nothing here
				 * resolves it through the context or checks that it matches an entry in racers.
				 * Like get_comment, a non-String value throws ClassCastException.
				 */
				public java.lang.String get_lane1RacerGuid() {
					return (String) getAttributeValue("lane1RacerGuid");
				}
				public void set_lane1RacerGuid(java.lang.String _lane1RacerGuid) {
					setAttributeValue("lane1RacerGuid", _lane1RacerGuid);
				}
				
			
	
				/**
				 * Seeded with 0.0f, so this returns 0.0f, not null, until another value is stored.
				 */
				public Float get_lane1ReactionTime() {
					Object object = getAttributeValue("lane1ReactionTime");
					
					if (object instanceof Float) {
						return (Float) object;
					}
					
					return null;
				}
				public void set_lane1ReactionTime(Float _lane1ReactionTime) {
					setAttributeValue("lane1ReactionTime", _lane1ReactionTime);
				}
				public float get_lane1ReactionTimeValue() {
					Object object = getAttributeValue("lane1ReactionTime");
					
					if (object instanceof Float) {
                        return (Float) object;
					}
					
					return 0.0f;
				}
			
	
				/**
				 * A stored Double, for example 12.5 as a double, fails the instanceof Float check
				 * and reads as null here and as 0.0f in the primitive getter.
				 */
				public Float get_lane1VehicleSpeed() {
					Object object = getAttributeValue("lane1VehicleSpeed");
					
					if (object instanceof Float) {
						return (Float) object;
					}
					
					return null;
				}
				public void set_lane1VehicleSpeed(Float _lane1VehicleSpeed) {
					setAttributeValue("lane1VehicleSpeed", _lane1VehicleSpeed);
				}
				public float get_lane1VehicleSpeedValue() {
					Object object = getAttributeValue("lane1VehicleSpeed");
					
					if (object instanceof Float) {
                        return (Float) object;
					}
					
					return 0.0f;
				}
			
	
				/**
				 * The lane-2 accessors mirror the lane-1 ones key for key, with the same defaults
				 * and the same type checks.
				 */
				public Float get_lane2DialInTime() {
					Object object = getAttributeValue("lane2DialInTime");
					
					if (object instanceof Float) {
						return (Float) object;
					}
					
					return null;
				}
				public void set_lane2DialInTime(Float _lane2DialInTime) {
					setAttributeValue("lane2DialInTime", _lane2DialInTime);
				}
				public float get_lane2DialInTimeValue() {
					Object object = getAttributeValue("lane2DialInTime");
					
					if (object instanceof Float) {
                        return (Float) object;
					}
					
					return 0.0f;
				}
			
	
				/**
				 * Seeded with null like lane1Disqualified, so it reads as null here and as false
				 * in get_lane2DisqualifiedValue until set.
				 */
				public Boolean get_lane2Disqualified() {
					Object object = getAttributeValue("lane2Disqualified");
					
					if (object instanceof Boolean) {
						return (Boolean) object;
					}
					
					if (object instanceof Integer) {
						return (Integer) object != 0;
					}
					
					return null;
				}
				public void set_lane2Disqualified(Boolean _lane2Disqualified) {
					setAttributeValue("lane2Disqualified", _lane2Disqualified);
				}
				public boolean get_lane2DisqualifiedValue() {
					Object object = getAttributeValue("lane2Disqualified");
					
					if (object instanceof Boolean) {
                        return (Boolean) object;
					}
					
					if (object instanceof Integer) {
                        return (Integer) object != 0;
					}
					
					return false;
				}
			
	
				public Float get_lane2ElapsedTime() {
					Object object = getAttributeValue("lane2ElapsedTime");
					
					if (object instanceof Float) {
						return (Float) object;
					}
					
					return null;
				}
				public void set_lane2ElapsedTime(Float _lane2ElapsedTime) {
					setAttributeValue("lane2ElapsedTime", _lane2ElapsedTime);
				}
				public float get_lane2ElapsedTimeValue() {
					Object object = getAttributeValue("lane2ElapsedTime");
					
					if (object instanceof Float) {
                        return (Float) object;
					}
					
					return 0.0f;
				}
			
	
				/**
				 * Plain guid text, like lane1RacerGuid; it is cast without a check and never
				 * resolved through the context.
				 */
				public java.lang.String get_lane2RacerGuid() {
					return (String) getAttributeValue("lane2RacerGuid");
				}
				public void set_lane2RacerGuid(java.lang.String _lane2RacerGuid) {
					setAttributeValue("lane2RacerGuid", _lane2RacerGuid);
				}
				
			
	
				public Float get_lane2ReactionTime() {
					Object object = getAttributeValue("lane2ReactionTime");
					
					if (object instanceof Float) {
						return (Float) object;
					}
					
					return null;
				}
				public void set_lane2ReactionTime(Float _lane2ReactionTime) {
					setAttributeValue("lane2ReactionTime", _lane2ReactionTime);
				}
				public float get_lane2ReactionTimeValue() {
					Object object = getAttributeValue("lane2ReactionTime");
					
					if (object instanceof Float) {
                        return (Float) object;
					}
					
					return 0.0f;
				}
			
	
				public Float get_lane2VehicleSpeed() {
					Object object = getAttributeValue("lane2VehicleSpeed");
					
					if (object instanceof Float) {
						return (Float) object;
					}
					
					return null;
				}
				public void set_lane2VehicleSpeed(Float _lane2VehicleSpeed) {
					setAttributeValue("lane2VehicleSpeed", _lane2VehicleSpeed);
				}
				public float get_lane2VehicleSpeedValue() {
					Object object = getAttributeValue("lane2VehicleSpeed");
					
					if (object instanceof Float) {
                        return (Float) object;
					}
					
					return 0.0f;
				}
			
	
				/**
				 * Returns the boxed Integer, or null for a null or non-Integer value.
				 */
				public Integer get_laneSelection() {
					Object object = getAttributeValue("laneSelection");
					
					if (object instanceof Integer) {
						return (Integer) object;
					}
					
					return null;
				}
				public void set_laneSelection(Integer _laneSelection) {
					setAttributeValue("laneSelection", _laneSelection);
				}
				/**
				 * On a new object attributeMap holds Integer 3, the instanceof check passes and 3
				 * is returned. The 0 below is reached only for a null or non-Integer value.
				 */
				public int get_laneSelectionValue() {
					Object object = getAttributeValue("laneSelection");
					
					if (object instanceof Integer) {
                        return (Integer) object;
					}
					
					return 0;
				}
			
	
				public Float get_modified() {
					Object object = getAttributeValue("modified");
					
					if (object instanceof Float) {
						return (Float) object;
					}
					
					return null;
				}
				public void set_modified(Float _modified) {
					setAttributeValue("modified", _modified);
				}
				public float get_modifiedValue() {
					Object object = getAttributeValue("modified");
					
					if (object instanceof Float) {
                        return (Float) object;
					}
					
					return 0.0f;
				}
			
	
				public java.lang.String get_trackName() {
					return (String) getAttributeValue("trackName");
				}
				public void set_trackName(java.lang.String _trackName) {
					setAttributeValue("trackName", _trackName);
				}
				
			
	
				/**
				 * Seeded with 0. The accessors do not check the value against any lane number, so
				 * any Integer is stored and returned as given.
				 */
				public Integer get_winner() {
					Object object = getAttributeValue("winner");
					
					if (object instanceof Integer) {
						return (Integer) object;
					}
					
					return null;
				}
				public void set_winner(Integer _winner) {
					setAttributeValue("winner", _winner);
				}
				public int get_winnerValue() {
					Object object = getAttributeValue("winner");
					
					if (object instanceof Integer) {
                        return (Integer) object;
					}
					
					return 0;
				}
			
		
		
		
		
		/**
		 * Reads only the first guid in the modeSettings list and ignores any further entries.
		 * Returns null when the list is null or empty. Otherwise it returns whatever the context
		 * gives for that guid, cast to TLDTSModeSettings, so an object of another type under that
		 * guid throws ClassCastException.
		 */
		public com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings get_modeSettings() {
			com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings result = null;
			String[] relationshipList = getRelationshipArray("modeSettings");
			
			if (relationshipList != null && relationshipList.length != 0) {
				java.lang.String guid = relationshipList[0];
				result = (com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings) _managedContext.getManagedObjectWithId(guid);
			}
			
			return result;
		}

		/**
		 * A null argument is sent to unset_modeSettingsObject, so value.objectId is never read
		 * when value is null.
		 */
		public void set_modeSettingsObject(com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings value) {
			if (value == null) {
				unset_modeSettingsObject();
			} else {
				setRelationship("modeSettings", value.objectId);
			}
		}

		/**
		 * Passes null as the id to removeRelationship; the effect of a null id is decided in
		 * ManagedObject.
		 */
		public void unset_modeSettingsObject() {
			removeRelationship("modeSettings", null);
		}
		
		
		
		
		
			
		/**
		 * Returns null, not an empty array, when no racer guids are stored. Guids the context
		 * resolves to null are skipped, so the result can be shorter than get_racersCount: with
		 * three stored guids of which one resolves to null, the array has two entries while the
		 * count is 3. Entries keep the order of the stored guid list.
		 */
		public com.garmevel.traxxaslink.traxxasdb.TLDTSRacer[] get_racers() {
			com.garmevel.traxxaslink.traxxasdb.TLDTSRacer[] result = null;
			String[] relationshipList = getRelationshipArray("racers");
		
			if (relationshipList != null && relationshipList.length != 0) {
				List<com.garmevel.traxxaslink.traxxasdb.TLDTSRacer> list = new ArrayList<>();
				
				for (String guid : relationshipList) {
					com.garmevel.traxxaslink.traxxasdb.TLDTSRacer object = (com.garmevel.traxxaslink.traxxasdb.TLDTSRacer) _managedContext.getManagedObjectWithId(guid);
					
					if (object != null) {
						list.add(object);
					}
				}
				
				// toArray with a zero-length typed array yields a TLDTSRacer[] sized to the list,
				// so the element type is kept.
				result = list.toArray(new com.garmevel.traxxaslink.traxxasdb.TLDTSRacer[0]);
			}
			
			return result;
		}

		
		/**
		 * Counts stored guids without resolving them. It therefore makes no context lookups, and
		 * it returns 0 where get_racers would return null.
		 */
		public int get_racersCount() {
			String[] relationshipList = getRelationshipArray("racers");
			
			return relationshipList == null ? 0 : relationshipList.length;
		}
		
		
		/**
		 * value must be non-null, because its objectId is read directly. Whether a guid already in
		 * the list is added a second time is decided by addRelationship.
		 */
		public void add_racersObject(com.garmevel.traxxaslink.traxxasdb.TLDTSRacer value) {
			addRelationship("racers", value.objectId);
		}

		
		/**
		 * value must be non-null here too. The racer object itself is not changed; only its guid
		 * is passed on.
		 */
		public void remove_racersObject(com.garmevel.traxxaslink.traxxasdb.TLDTSRacer value) {
			removeRelationship("racers", value.objectId);
		}
		
		
		
		
		
		/**
		 * Same first-entry rule as get_modeSettings, applied to the tournament list: null when the
		 * list is null or empty, otherwise the context lookup cast to TLDTSTournament.
		 */
		public com.garmevel.traxxaslink.traxxasdb.TLDTSTournament get_tournament() {
			com.garmevel.traxxaslink.traxxasdb.TLDTSTournament result = null;
			String[] relationshipList = getRelationshipArray("tournament");
			
			if (relationshipList != null && relationshipList.length != 0) {
				java.lang.String guid = relationshipList[0];
				result = (com.garmevel.traxxaslink.traxxasdb.TLDTSTournament) _managedContext.getManagedObjectWithId(guid);
			}
			
			return result;
		}

		/**
		 * As with set_modeSettingsObject, null goes to the unset path and any other value stores
		 * its objectId.
		 */
		public void set_tournamentObject(com.garmevel.traxxaslink.traxxasdb.TLDTSTournament value) {
			if (value == null) {
				unset_tournamentObject();
			} else {
				setRelationship("tournament", value.objectId);
			}
		}

		/**
		 * Like unset_modeSettingsObject, passes a null id and leaves its meaning to
		 * removeRelationship.
		 */
		public void unset_tournamentObject() {
			removeRelationship("tournament", null);
		}
		
		
		
		
		
		
}
