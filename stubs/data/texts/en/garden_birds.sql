-- English text pack of "Garden birds" (target/sample/texts/en/garden_birds.db): taxon_text only, formal_type 4.
.read src/main/sql/data.sql
INSERT INTO taxon_text VALUES
(104,'Great tit','<html><head><title>Great tit</title></head><body><h1>Great tit</h1><p>The great tit is a common songbird of woods, parks and gardens. It has a black head, white cheeks and a yellow belly with a black stripe.</p><h2>Voice</h2><p>Its song is a loud, ringing <i>teacher, teacher</i>.</p></body></html>','1',1,'Wikipedia contributors',1,'Great_tit',1,0,4),
(105,'Eurasian blue tit','<html><head><title>Eurasian blue tit</title></head><body><h1>Eurasian blue tit</h1><p>A small tit with a blue cap and wings and a yellow belly. It often visits bird feeders in winter.</p></body></html>','1',1,'Wikipedia contributors',1,'Eurasian_blue_tit',1,0,4),
(107,'Common blackbird','<html><head><title>Common blackbird</title></head><body><h1>Common blackbird</h1><p>The male is all black with an orange bill; the female is brown. It sings from roofs and treetops at dusk.</p></body></html>','1',1,'Wikipedia contributors',1,'Common_blackbird',1,0,4);
