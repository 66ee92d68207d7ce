// Lists the bundled merch pictures on the landing page.
for (const name of ['nomad-shorts', 'nomad-tee', 'ixretia-gloves']) {
  const img = document.createElement('img');
  img.src = '/merch/' + name + '.jpg';
  img.alt = name;
  document.getElementById('land').appendChild(img);
}
