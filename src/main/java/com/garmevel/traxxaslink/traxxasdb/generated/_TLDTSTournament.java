/*
 * Holds one tournament record: scalar attributes, six race-list attributes kept as JSON text, and
 * links to racers, races and a settings object. Attribute and relationship access follow the same
 * inherited ManagedObject pattern as the result record: nullable getters, primitive getters with
 * 0, 0.0f or false fallbacks, and guid lists resolved through the ManagedObjectContext on each
 * read. The race-list attributes differ. Their setters serialise an org.json JSONArray to a string
 * and their getters parse that string back, so a new JSONArray is built every time a list is read.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;

import java.util.ArrayList;
import java.util.List;

public class _TLDTSTournament extends com.garmevel.traxxaslink.traxxasdb.ManagedObject {

		/**
		 * A fixed name for this entity type; it is kept as a static constant, outside
		 * attributeMap.
		 */
		public static final java.lang.String entityName = "TLDTSTournament";
		
		
		/**
		 * Empty here, so this entity declares no child names.
		 */
		public static final String[] childNames = {			
		};

		
		/**
		 * super runs first so that the inherited attributeMap is ready before the defaults below
		 * are put into it.
		 */
		public _TLDTSTournament(String guid, ManagedObjectContext managedContext) {
			super(guid, managedContext);
			
			
			attributeMap.put("comment", null);
			attributeMap.put("created", (Float) 0.0f);
			// guid is seeded here as an ordinary attribute with null, separate from the guid
			// passed to super; get_guid and set_guid touch only this attribute.
			attributeMap.put("guid", null);
			attributeMap.put("modified", (Float) 0.0f);
			attributeMap.put("qualifying", (Boolean) false);
			// All six race-list attributes start as null, so their getters return null, not an
			// empty JSONArray, until a setter has run.
			attributeMap.put("racesFinals", null);
			attributeMap.put("racesQualifying", null);
			attributeMap.put("racesQuarterfinals", null);
			attributeMap.put("racesRoundOfSixteen", null);
			attributeMap.put("racesRoundOfThirtyTwo", null);
			attributeMap.put("racesSemifinals", null);
			attributeMap.put("seedMode", (Integer) 0);
		}

		
		
	
				public java.lang.String get_comment() {
					return (String) getAttributeValue("comment");
				}
				public void set_comment(java.lang.String _comment) {
					setAttributeValue("comment", _comment);
				}
				
			
	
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
				 * Reads the guid attribute, not the identity passed to the constructor. It casts
				 * without a type check, so a non-String value throws ClassCastException.
				 */
				public java.lang.String get_guid() {
					return (String) getAttributeValue("guid");
				}
				public void set_guid(java.lang.String _guid) {
					setAttributeValue("guid", _guid);
				}
				
			
	
				/**
				 * Float-only, like created: any other stored type reads as null here and as 0.0f
				 * below.
				 */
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
			
	
				/**
				 * Read the same way as the boolean flags of the result record: a Boolean, or an
				 * Integer treated as true when non-zero. It is seeded with false.
				 */
				public Boolean get_qualifying() {
					Object object = getAttributeValue("qualifying");
					
					if (object instanceof Boolean) {
						return (Boolean) object;
					}
					
					if (object instanceof Integer) {
						return (Integer) object != 0;
					}
					
					return null;
				}
				public void set_qualifying(Boolean _qualifying) {
					setAttributeValue("qualifying", _qualifying);
				}
				public boolean get_qualifyingValue() {
					Object object = getAttributeValue("qualifying");
					
					if (object instanceof Boolean) {
                        return (Boolean) object;
					}
					
					if (object instanceof Integer) {
                        return (Integer) object != 0;
					}
					
					return false;
				}
			
	
				/**
				 * The stored text is parsed on every call, so changes to the returned JSONArray
				 * are not stored; call set_racesFinals to keep them. An empty string is treated
				 * like null. Text that is not a valid JSON array prints a stack trace and also
				 * yields null, so callers cannot tell bad text from an absent list.
				 */
				public org.json.JSONArray get_racesFinals() {
                    String raceList = (String) getAttributeValue("racesFinals");

                    if (raceList != null && !raceList.isEmpty()) {
                        try {
                            return new org.json.JSONArray(raceList);
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
				}
                /**
                 * value.toString() is called directly, so a null argument throws
                 * NullPointerException and this setter cannot store null. For example, an array
                 * holding 3 and 7 is stored as the text [3,7].
                 */
                public void set_racesFinals(org.json.JSONArray value) {
                    String finalValue = value.toString();

                    setAttributeValue("racesFinals", finalValue);
                }
			
	
				/**
				 * Same parse rules as get_racesFinals; the six race-list getters differ only in
				 * the key they read.
				 */
				public org.json.JSONArray get_racesQualifying() {
                    String raceList = (String) getAttributeValue("racesQualifying");

                    if (raceList != null && !raceList.isEmpty()) {
                        try {
                            return new org.json.JSONArray(raceList);
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
				}
                /**
                 * Serialises the array to text exactly as set_racesFinals does, under the
                 * racesQualifying key.
                 */
                public void set_racesQualifying(org.json.JSONArray value) {
                    String finalValue = value.toString();

                    setAttributeValue("racesQualifying", finalValue);
                }
			
	
				public org.json.JSONArray get_racesQuarterfinals() {
                    String raceList = (String) getAttributeValue("racesQuarterfinals");

                    if (raceList != null && !raceList.isEmpty()) {
                        try {
                            return new org.json.JSONArray(raceList);
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
				}
                public void set_racesQuarterfinals(org.json.JSONArray value) {
                    String finalValue = value.toString();

                    setAttributeValue("racesQuarterfinals", finalValue);
                }
			
	
				/**
				 * A stored value of "[]" parses to an empty JSONArray, while "" or null gives
				 * null, so the two cases read differently.
				 */
				public org.json.JSONArray get_racesRoundOfSixteen() {
                    String raceList = (String) getAttributeValue("racesRoundOfSixteen");

                    if (raceList != null && !raceList.isEmpty()) {
                        try {
                            return new org.json.JSONArray(raceList);
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
				}
                public void set_racesRoundOfSixteen(org.json.JSONArray value) {
                    String finalValue = value.toString();

                    setAttributeValue("racesRoundOfSixteen", finalValue);
                }
			
	
				/**
				 * A non-String value under this key throws ClassCastException at the cast, before
				 * the parse and outside the try block.
				 */
				public org.json.JSONArray get_racesRoundOfThirtyTwo() {
                    String raceList = (String) getAttributeValue("racesRoundOfThirtyTwo");

                    if (raceList != null && !raceList.isEmpty()) {
                        try {
                            return new org.json.JSONArray(raceList);
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
				}
                public void set_racesRoundOfThirtyTwo(org.json.JSONArray value) {
                    String finalValue = value.toString();

                    setAttributeValue("racesRoundOfThirtyTwo", finalValue);
                }
			
	
				public org.json.JSONArray get_racesSemifinals() {
                    String raceList = (String) getAttributeValue("racesSemifinals");

                    if (raceList != null && !raceList.isEmpty()) {
                        try {
                            return new org.json.JSONArray(raceList);
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
				}
                /**
                 * Replaces the whole stored text; to add one race, read the array, change it and
                 * pass it back here.
                 */
                public void set_racesSemifinals(org.json.JSONArray value) {
                    String finalValue = value.toString();

                    setAttributeValue("racesSemifinals", finalValue);
                }
			
	
				/**
				 * Seeded with 0. Any Integer is stored and returned as given; no value range is
				 * checked here.
				 */
				public Integer get_seedMode() {
					Object object = getAttributeValue("seedMode");
					
					if (object instanceof Integer) {
						return (Integer) object;
					}
					
					return null;
				}
				public void set_seedMode(Integer _seedMode) {
					setAttributeValue("seedMode", _seedMode);
				}
				/**
				 * Returns 0 for a null or non-Integer value, the same as the constructor default.
				 */
				public int get_seedModeValue() {
					Object object = getAttributeValue("seedMode");
					
					if (object instanceof Integer) {
                        return (Integer) object;
					}
					
					return 0;
				}
			
		
		
		
		
		
			
		/**
		 * Same resolution rules as in the result record: null when no guids are stored, and guids
		 * the context resolves to null are skipped, so the length can be below get_racersCount.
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
				
				result = list.toArray(new com.garmevel.traxxaslink.traxxasdb.TLDTSRacer[0]);
			}
			
			return result;
		}

		
		/**
		 * Counts stored guids only, so it can exceed get_racers().length when some guids do not
		 * resolve.
		 */
		public int get_racersCount() {
			String[] relationshipList = getRelationshipArray("racers");
			
			return relationshipList == null ? 0 : relationshipList.length;
		}
		
		
		/**
		 * value must be non-null, because its objectId is read directly.
		 */
		public void add_racersObject(com.garmevel.traxxaslink.traxxasdb.TLDTSRacer value) {
			addRelationship("racers", value.objectId);
		}

		
		public void remove_racersObject(com.garmevel.traxxaslink.traxxasdb.TLDTSRacer value) {
			removeRelationship("racers", value.objectId);
		}
		
		
		
		
		
			
		/**
		 * Resolves the races guid list to TLDTSResults objects in stored order. For example, two
		 * stored guids that both resolve give a two-element array. An absent or empty list returns
		 * null.
		 */
		public com.garmevel.traxxaslink.traxxasdb.TLDTSResults[] get_races() {
			com.garmevel.traxxaslink.traxxasdb.TLDTSResults[] result = null;
			String[] relationshipList = getRelationshipArray("races");
		
			if (relationshipList != null && relationshipList.length != 0) {
				List<com.garmevel.traxxaslink.traxxasdb.TLDTSResults> list = new ArrayList<>();
				
				for (String guid : relationshipList) {
					com.garmevel.traxxaslink.traxxasdb.TLDTSResults object = (com.garmevel.traxxaslink.traxxasdb.TLDTSResults) _managedContext.getManagedObjectWithId(guid);
					
					if (object != null) {
						list.add(object);
					}
				}
				
				result = list.toArray(new com.garmevel.traxxaslink.traxxasdb.TLDTSResults[0]);
			}
			
			return result;
		}

		
		/**
		 * Counts stored race guids without any context lookups, and returns 0 for an absent list.
		 */
		public int get_racesCount() {
			String[] relationshipList = getRelationshipArray("races");
			
			return relationshipList == null ? 0 : relationshipList.length;
		}
		
		
		/**
		 * Only this record's races list is passed to addRelationship; value must be non-null.
		 */
		public void add_racesObject(com.garmevel.traxxaslink.traxxasdb.TLDTSResults value) {
			addRelationship("races", value.objectId);
		}

		
		/**
		 * value must be non-null; only its objectId is passed on, and the result object itself is
		 * left unchanged.
		 */
		public void remove_racesObject(com.garmevel.traxxaslink.traxxasdb.TLDTSResults value) {
			removeRelationship("races", value.objectId);
		}
		
		
		
		
		
		/**
		 * The link is named settings here, while the result record names its equivalent
		 * modeSettings. Both read only the first guid and return null for an absent or empty list.
		 */
		public com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings get_settings() {
			com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings result = null;
			String[] relationshipList = getRelationshipArray("settings");
			
			if (relationshipList != null && relationshipList.length != 0) {
				java.lang.String guid = relationshipList[0];
				result = (com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings) _managedContext.getManagedObjectWithId(guid);
			}
			
			return result;
		}

		/**
		 * A null argument goes to unset_settingsObject, so value.objectId is never read when value
		 * is null.
		 */
		public void set_settingsObject(com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings value) {
			if (value == null) {
				unset_settingsObject();
			} else {
				setRelationship("settings", value.objectId);
			}
		}

		/**
		 * Passes a null id to removeRelationship, as the other unset methods do.
		 */
		public void unset_settingsObject() {
			removeRelationship("settings", null);
		}
		
		
		
		
		
		
}
